/*
 * Growable list of QueryInfo entries, kept in the order addQueryInfo receives them; the
 * constructor creates the backing list.
 */
package com.cyvolio.fastpass.wb.query;

import java.util.ArrayList;
import java.util.List;

public class QueryList
{
    public List<QueryInfo> mQueryList = null;

    public QueryList()
    {
        mQueryList = new ArrayList<QueryInfo>();
    }

    public void addQueryInfo(QueryInfo queryInfo)
    {
        mQueryList.add(queryInfo);
    }
}
