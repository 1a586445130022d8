// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: a WHERE clause of "column op ?" terms joined
// by AND, the values kept as bind arguments (booleans as 1/0; "= null" becomes IS NULL, as in xUtils).
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<>();

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().and(columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		if (sql.length() > 0)
			sql.append(" AND ");
		sql.append('"').append(columnName).append('"');
		if (value == null && "=".equals(op)) {
			sql.append(" IS NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
		}
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[0]);
	}
}
