// Stand-in for the host platform: reads a JDBC result set into what the caller wants.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
