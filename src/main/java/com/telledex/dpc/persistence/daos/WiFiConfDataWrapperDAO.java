/*
 * Declares storage for WiFiConfDataWrapper records and pairs the blocking reads and counts with
 * RxJava Maybe and Single variants. Records are deleted either by profile identifier and entry ID,
 * returning an int, or asynchronously for the given wrappers.
 */
package com.telledex.dpc.persistence.daos;

import com.telledex.dpc.persistence.entities.WiFiConfDataWrapper;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

public interface WiFiConfDataWrapperDAO {

    long insert(WiFiConfDataWrapper wiFiConfDataWrapper);

    List<WiFiConfDataWrapper> getAll();

    Maybe<List<WiFiConfDataWrapper>> getAllAsync();

    Integer getCount();

    Single<Integer> getCountAsync();

    int deleteAllWith(String profileIdentifier, String entryId);

    Single<Integer> deleteAllAsync(WiFiConfDataWrapper... wiFiConfDataWrapper);
}
