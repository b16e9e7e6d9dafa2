// Stand-in for the host object-database API: one failure reported by FetchCompletedWithErrors.
package com.objy.db.iapp;

public interface FetchErrorInfo
{
    String getErrorMessage();
}
