/* Stand-in for the platform's raw SQL: only the count query the module runs,
 * "SELECT count(1) as ALIAS from t_ENTITY [where fFIELD OP 'VALUE']", answered from the in-memory store
 * (table t_x is entity x, column fy is field y). */
package kd.bos.db;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DB {
    private static final Pattern COUNT = Pattern.compile(
            "(?i)\\s*select\\s+count\\(1\\)\\s+as\\s+(\\w+)\\s+from\\s+t_(\\w+)(?:\\s+where\\s+f(\\w+)\\s*(=|!=|<>|>=|<=|>|<|like)\\s*'([^']*)')?\\s*");

    /**
     * Name and route are ignored here and every query reads the one in-memory store; the platform
     * sends the SQL to the route's database.
     */
    public static DataSet queryDataSet(String name, DBRoute route, String sql) {
        Matcher matcher = COUNT.matcher(sql);
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("the stand-in runs only count queries: " + sql);
        }
        QFilter[] filters = matcher.group(3) == null ? null
                : new QFilter(matcher.group(3), matcher.group(4), matcher.group(5)).toArray();
        long count = Store.get().query(matcher.group(2), filters).size();
        return new DataSet(Collections.singletonList(new Row(Collections.singletonMap(matcher.group(1), count))));
    }
}
