/*
 * Splits a version into year, month and sprint and compares versions in that order of priority.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

public class AppVersionParts extends Model {
    private int year;
    private int month;
    private int sprint;

    public AppVersionParts() {
    }

    public AppVersionParts(int year, int month, int sprint) {
        this.year = year;
        this.month = month;
        this.sprint = sprint;
    }

    /**
     * Returns true when this version equals or follows minimalVersion. For example, 2023.5.2
     * against 2023.5.1 passes on sprint, and 2023.6.0 against 2023.5.9 passes on month. 2022.12.9
     * against 2023.1.1 fails on year. A null minimum yields false.
     */
    public boolean afterOrEquals(AppVersionParts minimalVersion) {
        if (minimalVersion == null) {
            return false;
        }

        if (this.year > minimalVersion.year) {
            return true;
        }

        return this.year == minimalVersion.year && (this.month > minimalVersion.month ||
                (this.month == minimalVersion.month && this.sprint >= minimalVersion.sprint));
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getSprint() {
        return sprint;
    }

    public void setSprint(int sprint) {
        this.sprint = sprint;
    }
}
