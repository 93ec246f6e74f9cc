package androidx.databinding;

/**
 * The mapper that DataBindingUtil creates to find the app's bindings (generated per app by the data
 * binding compiler, left out of the runtime AAR): the app's own mapper, which brings in the
 * library's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        // Only the app's own mapper is added; its collectDependencies brings in the base adapters
        // mapper.
        addMapper(new com.telledex.dpc.DataBinderMapperImpl());
    }
}
