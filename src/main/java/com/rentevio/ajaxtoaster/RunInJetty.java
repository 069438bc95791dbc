package com.rentevio.ajaxtoaster;

import com.rentevio.util.Logger;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 This class provides a main method to run the AJAX Toaster servlet in a Jetty container.<br>
 <ul>
 <li>-p &lt;port&gt; Port number to use (by default <code>8089</code>) [<i>optional</i>]</li>
 <li>-d &lt;base_directory&gt; Location of the Jetty base directory (by default <code>"."</code>)</li>
 <li>-c &lt;context&gt; Servlet context (by default <code>"/"</code>) [<i>optional</i>]</li>
 <li>-m &lt;servlet_mapping&gt; Servlet mapping (by default <code>"/*"</code>) [<i>optional</i>]</li>
 </ul>
 </p>
*/
public class RunInJetty {

	/**
	 * Created only once the server has started, or earlier if the port argument fails to parse.
	 */
	private static Logger log;

	public static int DEFAULT_PORT = 8089;
	public static String DEFAULT_DIR = ".";
	public static String DEFAULT_CONTEXT = "/";
	public static String DEFAULT_SERVLET_MAPPING = "/*";

    public static void main(String[] args) throws Exception {

			String baseDirectory = DEFAULT_DIR;
			int port = DEFAULT_PORT;
			String servletContext = DEFAULT_CONTEXT;
			String servletMapping = DEFAULT_SERVLET_MAPPING;

			boolean setPort=false, setDir=false, setContext=false, setServletMapping=false;

			// A flag only marks its setting as pending, and the next non-flag argument fills it.
			// With several flags pending, the value goes to the first of port, directory, context
			// and mapping. Values with nothing pending are ignored.
			for (int i=0; i<args.length; i++) {
				if ((args[i].equals("-p")) || (args[i].equals("-port")))
					setPort=true;
				else if ((args[i].equals("-d")) || (args[i].equals("-directory")))
					setDir=true;
				else if ((args[i].equals("-c")) || (args[i].equals("-context")))
					setContext=true;
				else if ((args[i].equals("-m")) || (args[i].equals("-mapping")))
					setServletMapping=true;
				else {
					if (setPort) {
						try {
							port = Integer.parseInt(args[i]);
							setPort=false;
						}
						catch (Exception ex) {
							// The logger is not yet created at this point
							if (log == null) log = Logger.getLogger(RunInJetty.class.getName());
							log.error("Could not convert port ["+args[i]+"] to an integer - will not continue.");
							// A bad port stops startup before any server is created.
							return;
						}
					}
					else if (setDir) {
						baseDirectory = args[i];
						setDir=false;
					}
					else if (setContext) {
						servletContext = args[i];
						setContext=false;
					}
					else if (setServletMapping) {
						servletMapping = args[i];
						setServletMapping=false;
					}
				}
			}

 			Server server = new Server(port);
			Context context = new Context(server,servletContext,Context.SESSIONS);
			context.setResourceBase(baseDirectory);
			context.addServlet(new ServletHolder(new AjaxToasterServlet()), servletMapping);

			server.start();

			log = Logger.getLogger(RunInJetty.class.getName());

			log.info("AJAX Toaster running in a Jetty container...");
			log.info("Port = ["+port+"], base directory = ["+baseDirectory+"], context = ["+servletContext+"], servlet mapping = ["+servletMapping+"].");

			// Blocks main until the server stops.
			server.join();
    }
}
