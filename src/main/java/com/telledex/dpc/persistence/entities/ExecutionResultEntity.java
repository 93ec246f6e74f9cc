package com.telledex.dpc.persistence.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ExecutionResultEntity {
    /**
     * Stays 0 until insert, when Room assigns the real id.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String executionResultString;

    public ExecutionResultEntity() {
        // needed for room class instantiation
    }

    public ExecutionResultEntity(String executionResultString) {
        this.executionResultString = executionResultString;
    }

    public String getExecutionResultString() {
        return executionResultString;
    }

    public int getUid() {
        return uid;
    }

    public void setExecutionResultString(String executionResultString) {
        this.executionResultString = executionResultString;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "ExecutionResultEntity{" +
                "uid=" + uid +
                ", executionResultString='" + executionResultString + '\'' +
                '}';
    }
}
