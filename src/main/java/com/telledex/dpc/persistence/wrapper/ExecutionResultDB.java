/*
 * Keeps the latest execution result as one JSON row in a database table. upsert serializes the
 * result with GsonUtil, empties the table and inserts the new row; getLast deserializes whatever
 * row the DAO returns.
 */
package com.telledex.dpc.persistence.wrapper;

import android.content.Context;

import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.persistence.daos.ExecutionResultDao;
import com.telledex.dpc.persistence.databases.ExecutionResultDatabase;
import com.telledex.dpc.persistence.entities.ExecutionResultEntity;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResult;

import org.tinylog.Logger;

public class ExecutionResultDB {
    private final ExecutionResultDao resultDao;

    public ExecutionResultDB(Context context) {
        this.resultDao = ExecutionResultDatabase.getInstance(context).executionResultDao();
    }

    public ExecutionResult getLast() {
        ExecutionResultEntity entity = this.resultDao.getLast();
        // A null entity means nothing has been stored yet, so callers get null rather than an
        // exception.
        if (entity != null)
            return GsonUtil.fromJson(entity.getExecutionResultString(), ExecutionResult.class);
        else
            return null;
    }

    public boolean upsert(ExecutionResult result) {
        try {
            String executionResultJSON = GsonUtil.toJson(result, ExecutionResult.class);
            if (executionResultJSON != null && !executionResultJSON.isEmpty()) {
                // Clearing first leaves only the new row, so getLast cannot return an older
                // result.
                this.resultDao.deleteAll();// We are only interested in the last execution result
                this.resultDao.insert(new ExecutionResultEntity(executionResultJSON));
                return true;
            }
        } catch (Exception exc) {
            Logger.error(exc);
        }
        // False covers null or empty JSON and any exception, which is logged rather than rethrown.
        return false;
    }
}
