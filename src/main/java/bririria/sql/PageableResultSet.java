package bririria.sql;

import java.sql.ResultSet;

/**
 * A result set that the gateway keeps in the HTTP session under its ID, so
 * the client can page through it. Services implement it.
 */
public interface PageableResultSet extends ResultSet
{
	String getID();
}
