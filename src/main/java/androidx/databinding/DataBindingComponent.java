package androidx.databinding;

/**
 * The binding component that the data binding compiler generates per app (the runtime AAR leaves it
 * out). It would hold the instance binding adapters; this app's adapters are static, so it is empty.
 */
public interface DataBindingComponent {
}
