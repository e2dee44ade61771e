/*
 * Collects the Domain entries of one schema. It is filled either from XML through add or from the
 * database through populate, which runs the Domain.findDomains query on the schema's
 * systemConnection.
 */
package com.bridarix.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public class Domains extends Metadata {
	public LinkedList<Domain> domains;
	Schema schema;
	Database database;

	public Domains(Schema parent) {
		schema = parent;
		database = schema.database;
		domains = new LinkedList<Domain>();
	}

	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
		// Both the statement and the result set are closed when the block ends. A row whose name
		// matches an existing Domain only marks it, so repeated calls add no duplicates. New rows
		// become Domain objects and are announced through childAdded.
		try (PreparedStatement statement = Domain.findDomains(schema.database.systemConnection,
				schema.schemaName);
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				final String domainName = resultSet.getString(1);
				Domain domain = findDomain(domainName);
				if (domain == null) {
					domain = new Domain(schema, resultSet);
					domains.add(domain);
					childAdded(domain);
				}
				domain.mark();
			}
		}
	}

	@Override
	public Iterator iterator() {
		return new MetadataIterator(domains);
	}

	public Domain findDomain(String domainName) {
		for (Domain domain : domains) {
			if (domain.isNamed(domainName))
				return domain;
		}
		return null;
	}

	@Override
	public void populateAll() throws SQLException {
		populate();
		for (Metadata child : domains)
			child.populateAll();
	}

	@Override
	public String getName() {
		return "Domains";
	}

	/**
	 * Domain elements go straight into the given tag, with no wrapping element of their own.
	 */
	public void genXML(Tag xml) {
		for (Metadata child : domains)
			child.genXML(xml);
	}

	public void add(Tag tag) throws XmlException {
		Domain domain = new Domain(schema, tag);
		domains.add(domain);
		childAdded(domain);
	}
}
