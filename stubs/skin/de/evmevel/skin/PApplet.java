/*
 * Stand-in for the skin client library's PApplet (the maker's library is not served): the client
 * through which a program, running in a Progress runtime, broker or servlet, works in the workbench.
 *
 * The wire (the only description of it; the runtime stand-in stubs/progress/bin/prowin32.exe
 * speaks it): one message per line, UTF-8, fields separated by TAB; inside a field "\\", "\t" and
 * "\n" stand for backslash, tab and newline.
 *
 * Client -> runtime:
 *   HELLO <direct|broker|servlet> <param>    right after connecting; param as given to setParam
 *   OK <id> <String.valueOf(result)>         a call succeeded
 *   ERR <id> <exception text>                a call failed
 *   EVENT <name> <key>                       an event: EventHandler.handle(name, event), the key
 *                                            being the event's getKey() or getFile() (empty when
 *                                            none); "actionPerformed" <action command, or null> from
 *                                            actionListener; "propertyChange" <property name> from
 *                                            propertyListener
 * Runtime -> client:
 *   CALL <id> <var> <op> <target> <member> <arg>...
 *     op "new":    target a class name, member "-": the constructor that fits the args; a new
 *                  IEventListener gets setEventHandler(new EventHandler(controller))
 *     op "static": target a class name, member a static method
 *     op "call":   target a variable, member a method of its value
 *     var:  the variable that keeps the result, or "-"
 *     args: s<text> a String, i<n> an int, b<true|false> a boolean, v<name> a variable, n null.
 *           The method is chosen by name, arg count and assignability (an int fits int, Integer
 *           and long; null fits any object type).
 *   Predefined variables: controller (this PApplet), actionListener (an ActionListener),
 *   propertyListener (a PropertyChangeListener). Classes are loaded by name through this class's
 *   loader (the plug-in bundle's: the plug-in's classes and the JDK).
 * The calls run one by one on a thread of the client's own, never on the UI thread, and only once
 * the owner listens (the first addPropertyChangeListener).
 */
package de.evmevel.skin;

import de.evmevel.skin.client.controller.AbstractController;
import de.evmevel.skin.client.event.EventHandler;
import de.evmevel.skin.interfaces.IEventListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The skin client of one program: connects to its runtime, runs the calls the program sends and
 * sends back their results and the events of the workbench.
 */
public class PApplet extends AbstractController {

	/**
	 * How long startApplication tries to connect while a just-launched runtime comes up.
	 */
	private static final long CONNECT_TIMEOUT = 30000;

	private String param = "";
	private Socket socket;
	private Writer out;
	private Thread callRunner;
	private boolean stopped;
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private HashMap vars = new HashMap();

	public PApplet() {
		vars.put("controller", this);
		vars.put("actionListener", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendEvent("actionPerformed", String.valueOf(e.getActionCommand()));
			}
		});
		vars.put("propertyListener", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				sendEvent("propertyChange", e.getPropertyName());
			}
		});
	}

	public void setParam(String param) {
		this.param = param;
	}

	/**
	 * Connects to the runtime and says HELLO.
	 * 
	 * @param args the host, or a servlet's http(s) URL; then the port (not for a URL); flags
	 *        "-broker" and "-workdir:&lt;dir&gt;" (the dir is created)
	 * @throws IOException when no connection can be made within CONNECT_TIMEOUT
	 */
	public void startApplication(String[] args) throws Exception {
		String host = args[0];
		int port = -1;
		String mode = "direct";
		if (host.startsWith("http://") || host.startsWith("https://")) {
			URL url = new URL(host);
			host = url.getHost();
			port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			mode = "servlet";
		}
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-broker"))
				mode = "broker";
			else if (args[i].startsWith("-workdir:"))
				new File(args[i].substring("-workdir:".length())).mkdirs();
			else if (port == -1)
				port = Integer.parseInt(args[i]);
		}
		long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
		while (socket == null) {
			try {
				socket = new Socket(host, port);
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(200);
			}
		}
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		send(new String[] { "HELLO", mode, param });
	}

	/**
	 * Closes the connection; the owner hears "stop".
	 */
	public void stopController() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		fireStop();
	}

	/**
	 * Adds a listener for "stop" (new value: this PApplet). The first listener is the owner: only
	 * then do the program's calls start to run.
	 * 
	 * @param flag the plug-in passes false; this stand-in tells every listener on the thread that
	 *        ends the connection
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener, boolean flag) {
		propertyChangeSupport.addPropertyChangeListener(listener);
		if (callRunner == null && socket != null) {
			callRunner = new Thread("skin client " + param) {
				public void run() {
					runCalls();
				}
			};
			callRunner.start();
		}
	}

	public void sendEvent(String name, String key) {
		send(new String[] { "EVENT", name, key });
	}

	private void fireStop() {
		synchronized (this) {
			if (stopped)
				return;
			stopped = true;
		}
		propertyChangeSupport.firePropertyChange("stop", null, this);
	}

	/**
	 * Sends one message; a closed connection swallows it.
	 */
	private void send(String[] fields) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				line.append('\t');
			line.append(fields[i].replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
		}
		synchronized (out) {
			try {
				out.write(line.append('\n').toString());
				out.flush();
			} catch (IOException e) {
			}
		}
	}

	private void runCalls() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("\t", -1);
				for (int i = 0; i < fields.length; i++)
					fields[i] = unescape(fields[i]);
				if (fields[0].equals("CALL") && fields.length >= 6) {
					try {
						Object result = call(fields);
						if (!fields[2].equals("-"))
							vars.put(fields[2], result);
						send(new String[] { "OK", fields[1], String.valueOf(result) });
					} catch (InvocationTargetException e) {
						send(new String[] { "ERR", fields[1], e.getCause().toString() });
					} catch (Exception e) {
						send(new String[] { "ERR", fields[1], e.toString() });
					}
				}
			}
		} catch (IOException e) {
		}
		fireStop();
	}

	private static String unescape(String field) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < field.length(); i++) {
			char c = field.charAt(i);
			if (c == '\\' && i + 1 < field.length()) {
				c = field.charAt(++i);
				if (c == 't')
					c = '\t';
				else if (c == 'n')
					c = '\n';
			}
			buff.append(c);
		}
		return buff.toString();
	}

	/**
	 * Runs one CALL: fields are CALL, id, var, op, target, member, args.
	 */
	private Object call(String[] fields) throws Exception {
		String op = fields[3];
		String target = fields[4];
		String member = fields[5];
		Object[] args = new Object[fields.length - 6];
		for (int i = 0; i < args.length; i++) {
			String arg = fields[i + 6];
			char kind = arg.length() > 0 ? arg.charAt(0) : 'n';
			String text = arg.length() > 0 ? arg.substring(1) : "";
			if (kind == 's')
				args[i] = text;
			else if (kind == 'i')
				args[i] = Integer.valueOf(text);
			else if (kind == 'b')
				args[i] = Boolean.valueOf(text);
			else if (kind == 'v') {
				if (!vars.containsKey(text))
					throw new IllegalArgumentException("No variable " + text);
				args[i] = vars.get(text);
			} else
				args[i] = null;
		}
		if (op.equals("new")) {
			Constructor[] constructors = loadClass(target).getConstructors();
			for (int i = 0; i < constructors.length; i++) {
				Object[] converted = fit(constructors[i].getParameterTypes(), args);
				if (converted != null) {
					Object object = constructors[i].newInstance(converted);
					if (object instanceof IEventListener)
						((IEventListener) object).setEventHandler(new EventHandler(this));
					return object;
				}
			}
			throw new NoSuchMethodException("new " + target + " with " + args.length + " args");
		}
		Object object = null;
		Class clazz;
		if (op.equals("static"))
			clazz = loadClass(target);
		else if (op.equals("call")) {
			object = vars.get(target);
			if (object == null)
				throw new NullPointerException(target + " is null");
			clazz = object.getClass();
		} else
			throw new IllegalArgumentException("Unknown op " + op);
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(member)
					&& Modifier.isStatic(methods[i].getModifiers()) == (object == null)) {
				Object[] converted = fit(methods[i].getParameterTypes(), args);
				if (converted != null)
					return methods[i].invoke(object, converted);
			}
		}
		throw new NoSuchMethodException(target + "." + member + " with " + args.length + " args");
	}

	private Class loadClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, PApplet.class.getClassLoader());
	}

	/**
	 * @return the args converted for the parameter types, or null when they don't fit
	 */
	private static Object[] fit(Class[] types, Object[] args) {
		if (types.length != args.length)
			return null;
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Class type = MethodType.methodType(types[i]).wrap().returnType();
			converted[i] = args[i];
			if (args[i] instanceof Integer && type == Long.class)
				converted[i] = Long.valueOf(((Integer) args[i]).longValue());
			else if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i]))
				return null;
		}
		return converted;
	}
}
