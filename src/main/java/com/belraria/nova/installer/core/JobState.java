package com.belraria.nova.installer.core;

/**
 * How far one job has come: count units done out of total.
 */
public class JobState {
    public int count;
    public int total;

    public JobState(int capacity) {
        count = 0;
        total = capacity;
    }
}
