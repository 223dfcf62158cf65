/*
 * Turns a JDBC result set into a typed RecordSet ASObject and passes it to
 * DataOutput.writeASObject. The remaining rows are all read into memory first, so the client gets
 * every row in one page with the cursor at 1. A SQLException is rethrown as an IOException.
 */
package bririria.io;

import bririria.GatewayConstants;
import bririria.sql.PageableResultSet;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Serializes a ResultSet to AMF as a RecordSet object, whose serverInfo
 * holds the column names and all remaining rows.
 * </p>
 */
public class ResultSetSerializer {
	private ResultSetSerializer() {
	}

	public static void writeObject(DataOutput out, Object obj,
			boolean lowerCaseKeys) throws IOException {
		ResultSet rs = (ResultSet) obj;
		try {
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			List columnNames = new ArrayList();
			// JDBC columns are numbered from 1, so with three columns the labels of columns 1, 2
			// and 3 are read; a null label stays null even when keys are lowercased.
			for (int i = 1; i <= columnCount; i++) {
				String name = metaData.getColumnLabel(i);
				if (lowerCaseKeys && (name != null)) {
					name = name.toLowerCase();
				}
				columnNames.add(name);
			}

			List rows = new ArrayList();
			// Reading starts at the cursor's current position, so rows already consumed are left
			// out and totalCount counts only the rows read here.
			while (rs.next()) {
				List row = new ArrayList();
				for (int i = 1; i <= columnCount; i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}

			ASObject serverInfo = new ASObject();
			serverInfo.put("totalCount", new Integer(rows.size()));
			serverInfo.put("initialData", rows);
			serverInfo.put("cursor", new Integer(1));
			serverInfo.put("serviceName",
					GatewayConstants.PAGEABLE_RESULTSET_SERVICE_NAME);
			serverInfo.put("columnNames", columnNames);
			serverInfo.put("version", new Integer(1));
			serverInfo.put("id", (rs instanceof PageableResultSet)
					? ((PageableResultSet) rs).getID() : null);

			ASObject recordSet = new ASObject();
			recordSet.setType("RecordSet");
			recordSet.put("serverInfo", serverInfo);
			out.writeASObject(recordSet);
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
