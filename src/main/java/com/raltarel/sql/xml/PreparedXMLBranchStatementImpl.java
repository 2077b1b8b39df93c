/*
 * Builds a PreparedBranchStatement from an XML document that holds one query element and any
 * number of param elements. parse reads the query text and the param list once. fill later binds
 * each param, in document order, to the statement prepared from getQuery.
 */
package com.raltarel.sql.xml;

import com.raltarel.sql.PreparedBranchStatement;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreparedXMLBranchStatementImpl implements PreparedBranchStatement {

	private String query;
	private NodeList params;

	public static PreparedBranchStatement parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any input containing a DOCTYPE declaration makes parse throw instead of being read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(in);
		PreparedXMLBranchStatementImpl ps = new PreparedXMLBranchStatementImpl();
		// Only the first query element is used; with none, item(0) returns null and this line
		// throws a NullPointerException.
		ps.query = doc.getElementsByTagName("query").item(0).getTextContent();
		ps.params = doc.getElementsByTagName("param");
		return ps;
	}

	public String getQuery() {
		return query;
	}

	public void fill(PreparedStatement stmnt) throws Exception {
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			// The type attribute must name a public static field of java.sql.Types, for example
			// "INTEGER" gives Types.INTEGER; an unknown name throws NoSuchFieldException.
			int type = Types.class.getField(param.getAttribute("type")).getInt(null);
			// JDBC parameter indexes start at 1, so the first param binds to index 1. The value
			// stays text and the driver converts it to the given SQL type.
			stmnt.setObject(i + 1, param.getTextContent(), type);
		}
	}

}
