/*
 * Contract for a SQL statement that supplies its query text and then binds its own parameters to a
 * PreparedStatement.
 */
package com.raltarel.sql;

import java.sql.PreparedStatement;

public interface PreparedBranchStatement {

	public String getQuery();

	public void fill(PreparedStatement stmnt) throws Exception;

}
