/*
 * Storage operations for execution results; ExecutionResultDao_Impl implements them with fixed
 * SQL.
 */
package com.telledex.dpc.persistence.daos;

import com.telledex.dpc.persistence.entities.ExecutionResultEntity;

public interface ExecutionResultDao
{

    ExecutionResultEntity getLast ();

    void insert (ExecutionResultEntity execresult);

    int deleteAll ();

}
