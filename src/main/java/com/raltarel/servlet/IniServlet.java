/*
 * Serves the file named by the "path" init parameter as plain text, copying it line by line; init
 * refuses to start the servlet when the parameter is missing.
 */
package com.raltarel.servlet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IniServlet extends HttpServlet {

	private String iniPath = null;

	public IniServlet() {
		super();
	}

	public void init(ServletConfig config) throws ServletException {
		// Get the server parameters from the config
		iniPath = config.getInitParameter("path");

		if (iniPath == null)
			throw new ServletException("Parameter 'path' is missing");
	}

	public void service(HttpServletRequest request, HttpServletResponse response) {

		// readLine strips line terminators and println adds one back per line. The reader is
		// closed when the block exits.
		try (BufferedReader in = new BufferedReader(new FileReader(iniPath))) {
			String line = null;
			response.setContentType("text/plain");
			while ((line = in.readLine()) != null) {
				response.getOutputStream().println(line);
			}

		} catch (IOException e) {
			// Read failures, such as a missing file, are only logged, so the client gets an empty
			// or partial response.
			e.printStackTrace();
		}

	}

}
