/*
 * Runs a query sent in the "query" request parameter against a DataSource found by JNDI, and
 * streams the result set as XML, zipped into one entry when "compressed" is "true". When a key
 * init parameter is set, the query arrives as hex and is decrypted with XMLUtils first.
 * PreparedXMLBranchStatementImpl then parses it into SQL text and bound values. All output goes
 * through the shared out field and the tag stack: startTag pushes a name and endTag pops and
 * closes the latest one, so calls must nest. service is synchronized because out, stack and useZip
 * are instance fields shared by every request.
 */
package com.raltarel.servlet;

import com.raltarel.sql.PreparedBranchStatement;
import com.raltarel.sql.xml.PreparedXMLBranchStatementImpl;
import com.raltarel.sql.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class ExportServlet extends HttpServlet {

	private PrintStream out;
	private Stack stack = new Stack();
	private String jndiname;
	private boolean useZip = false;
	private String key;

	public ExportServlet() {
		super();
	}

	public void init(ServletConfig conf) {
		jndiname = conf.getInitParameter("jndiname");
		key = conf.getInitParameter("key");
	}

	public synchronized void service(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/html");
		String query = request.getParameter("query");
		if(key != null){
			byte[] queryBytes = XMLUtils.hexStringToByteArray(query);
			query = new String(XMLUtils.decrypt(key, queryBytes));
		}
		
		String compressed = request.getParameter("compressed");
		useZip = "true".equals(compressed);
		Connection conn = null;
		PreparedStatement stmnt = null;
		ResultSet rs = null;
		try {
			OutputStream outputStream = response.getOutputStream();

			if (useZip) {
				ZipOutputStream zout = new ZipOutputStream(outputStream);
				zout.putNextEntry(new ZipEntry("XmlResultSet.xml"));
				out = new PrintStream(zout);
			} else {
				out = new PrintStream(outputStream);
			}

			InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(jndiname);
			conn = ds.getConnection();
			
			PreparedBranchStatement ps  = PreparedXMLBranchStatementImpl.parse(new ByteArrayInputStream(query.getBytes()));
			System.out.println("Executing SQL Command: "+ps.getQuery());
			stmnt = conn.prepareStatement(ps.getQuery());
			ps.fill(stmnt);
			
			rs = stmnt.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();

			startTag("result");
			startTag("metadata");
			startTag("columns");
			// JDBC columns are 1-based, so the 0-based loop index is shifted by one on each
			// lookup.
			for (int i = 0; i < colCount; i++) {
				startTag("column");
				startTag("name");
				// The ampersand is replaced first so that the entities added for angle brackets
				// are not escaped a second time.
				body(rsmd.getColumnName(i + 1).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				endTag();
				startTag("type");
				body(rsmd.getColumnTypeName(i + 1));
				endTag();
				endTag();
			}
			// These close columns and then metadata, so data becomes a sibling of metadata under
			// result.
			endTag();

			endTag();
			startTag("data");
			while (rs.next()) {
				startTag("row");
				for (int ii = 1; ii <= colCount; ii++) {
					String columnName = rsmd.getColumnName(ii);
					Object value = rs.getObject(ii);
					
					// timestamps are exported as epoch milliseconds
					if(rsmd.getColumnType(ii)==java.sql.Types.TIMESTAMP && value!=null){
						Timestamp ts = (Timestamp)value;
						value = String.valueOf(ts.getTime());
					}
					
					// A null becomes an empty CDATA section, so null and an empty string look the
					// same in the output.
					if (value == null)
						value = "";
					// This turns the column label into an element name. The lookahead adds an
					// underscore before a leading digit, dot or hyphen, and each other character
					// outside word characters, dots and hyphens becomes an underscore. For
					// example, "2 total" becomes "_2_total".
					startTag(columnName.replaceAll("(?U)^(?=[\\d.-])|[^\\w.-]", "_"));
					cdata(value.toString());
					
					endTag();
				}
				endTag();
			}
			endTag();
			endTag();

			// Closing the PrintStream also closes the zip stream, which finishes the entry and
			// archive; without it a zipped response would be incomplete.
			out.close();
		} catch (Exception e) {
			// The error element is appended to whatever was already written, so a failure partway
			// through leaves partial result tags before it.
			sendError(e);
			e.printStackTrace();
		}
		finally{
			// Resources are closed in the reverse order of opening, and each close failure is only
			// logged, so the later closes still run.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (stmnt != null) {
				try {
					stmnt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (conn!=null)
			{
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	public void sendError(Exception e) {
		startTag("error");
		cdata(e.toString());
		endTag();
		out.close();
	}

	void body(String text) {
		String tabs = "";
		for (int i = 0; i < stack.size(); i++) {
			tabs += "\t";
		}
		out.print(text);
	}
	
	void cdata(String text){
		startCData();
		// Each "]]>" is split across two sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which ends
		// one section after "]]" and starts a new one holding ">".
		body(text.replace("]]>", "]]]]><![CDATA[>"));
		endCData();
	}

	void startCData(){
		out.print("<![CDATA[");
	}

	void endCData(){
		out.print("]]>");
	}

	void startTag(String tag) {
		stack.push(tag);
		String tabs = "";
		for (int i = 0; i < stack.size(); i++) {
			tabs += "\t";
		}
		out.print("<" + tag + ">");
	}

	void endTag() {
		String tabs = "";
		for (int i = 0; i < stack.size(); i++) {
			tabs += "\t";
		}
		// The popped name closes the most recently opened tag, and println puts a line break after
		// every closing tag.
		String t = (String) stack.pop();
		out.println("</" + t + ">");
	}

	public Connection getConnection(String url, String username, String password) throws SQLException {
		Connection conn = DriverManager.getConnection(url, username, password);
		return conn;
	}

}
