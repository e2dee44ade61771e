/*
 * Describes one domain type of a schema, built either from a saved Domain XML tag or from a row of
 * the system.domains query that findDomains prepares. getEditText renders "upgrade domain" with
 * the schema name and a dot, then appends the field text produced by the Type base. populate and
 * populateAll do nothing, so a domain loads no children.
 */
package com.bridarix.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Domain extends Type {

	Schema schema;
	Database database;

	public Domain(Schema parent, Tag tag) throws XmlException {
		schema = parent;
		name = tag.getAttribute("name");
		// Each attribute falls back to the field's current value, so a missing XML attribute keeps
		// the Type default.
		type = tag.getIntAttribute("type", type);
		sqlType = tag.getIntAttribute("sql_type", sqlType);
		columnSize = tag.getIntAttribute("column_size", columnSize);
		scale = tag.getIntAttribute("scale", scale);
		displaySize = tag.getIntAttribute("display_size", displaySize);
		defaultValue = tag.getAttribute("default_value", defaultValue);
		collationSequence = tag.getAttribute("collationSequence", collationSequence);
	}

	public Domain(Schema parent, ResultSet resultSet) throws SQLException {
		schema = parent;

		// Column positions follow the select list in findDomains: name, dataType, length, scale,
		// precision, flags, defaultValue, collationSequence. Flags is read and dropped. Reordering
		// the query would shift every field.
		int n = 1;

		name = resultSet.getString(n++);
		type = resultSet.getInt(n++);
		columnSize = resultSet.getInt(n++);
		scale = resultSet.getInt(n++);
		precision = resultSet.getInt(n++);
		resultSet.getInt(n++); // flags;
		defaultValue = resultSet.getString(n++);
		collationSequence = resultSet.getString(n++);
	}

	public static PreparedStatement findDomains(Connection connection, String schema)
			throws SQLException {
		PreparedStatement statement = connection
				.prepareStatement("select domainName, dataType, length, scale, precision, flags, defaultValue, collationSequence "
						+ "from " + "system.domains where schema=? " + "order by domainName");
		// The schema name is bound as a parameter, and rows come back sorted by domainName.
		statement.setString(1, schema);

		return statement;
	}

	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
	}

	@Override
	public void populateAll() throws SQLException {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getEditText() {
		StringBuilder text = new StringBuilder();

		text.append("upgrade domain ");
		text.append(schema.schemaName);
		text.append(".");

		getFieldText(text);

		return text.toString();
	}

	public void genXML(Tag xml) {
		genXML("Domain", xml);
	}
}
