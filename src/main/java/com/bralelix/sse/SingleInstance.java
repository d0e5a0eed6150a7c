package com.bralelix.sse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Single-instance gate with handoff: a launch that finds a running copy forwards its arguments to
 * that copy and exits; the running copy collects them and hands them to its handler as a batch after
 * a short quiet period. The running copy is identified by a small lockfile in the temp directory
 * holding its loopback port and a random token; connections that do not start with the token are
 * ignored.
 *
 * <p>Content-agnostic by design: it knows nothing about what the arguments mean; the app supplies the
 * handler and decides.
 *
 * <p>Protocol (loopback TCP): {@code <token>\n<argCount>\n<arg1>\n...<argN>\n} — one connection per
 * launch, the listener answers nothing.
 */
public final class SingleInstance {

    private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Connect timeout for {@link #sendToPrimaryIfRunning}. */
	private static final int CONNECT_TIMEOUT_MS = 700;

	/** Quiet period before collected arguments are flushed to the handler. */
	private static final int COALESCE_MS = 500;

	private final File lockFile;

	private volatile String token;
	private volatile ServerSocket server;

	private final List<String> buffer = new ArrayList<String>();
	private Consumer<String[]> handler;
	private Timer flushTimer;

	/** @param appKey names the lockfile; characters outside {@code [A-Za-z0-9._-]} become {@code _}. */
	public SingleInstance(String appKey) {
		String safe = appKey.replaceAll("[^A-Za-z0-9._-]", "_");
		this.lockFile = new File(System.getProperty("java.io.tmpdir", "."), safe + ".singleinstance.lock");
	}

	/**
	 * Connects to the running instance (if any) and forwards {@code args} to it.
	 *
	 * @return true when the arguments were sent to a running instance — the caller should exit.
	 */
	public boolean sendToPrimaryIfRunning(String[] args) {
		try {
			if (!lockFile.isFile())
				return false;
			// Lockfile format is "<port> <token>".
			String content = new String(Files.readAllBytes(lockFile.toPath()), UTF8).trim();
			int sp = content.indexOf(' ');
			// No space, or a space at position 0, means no usable primary.
			if (sp <= 0)
				return false;
			// A non-numeric port throws and is reported as no running instance.
			int port = Integer.parseInt(content.substring(0, sp).trim());
			String tok = content.substring(sp + 1).trim();

			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS);
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), UTF8));
				w.write(tok);
				w.write('\n');
				int n = args == null ? 0 : args.length;
				w.write(Integer.toString(n));
				w.write('\n');
				for (int i = 0; i < n; i++) {
					// Arguments are line-framed; flatten embedded line breaks rather than corrupt
					// the next record.
					w.write(args[i].replace("\r", " ").replace("\n", " "));
					w.write('\n');
				}
				w.flush();
			} finally {
				s.close();
			}
			// True only means the bytes were written and flushed. The listener sends no reply, so
			// nothing confirms that the primary handled them.
			return true;
		} catch (Throwable t) {
			// Anything wrong (stale lockfile, no listener, timeout) means: no running instance
			// answered. Start up normally.
			return false;
		}
	}

	/**
	 * Call once at the primary instance's startup: starts listening for forwarded launches and
	 * removes its lockfile at exit so the next launch becomes the primary.
	 *
	 * @throws Exception when the loopback socket cannot be created or the lockfile not be written.
	 */
	public void becomePrimary() throws Exception {
		token = UUID.randomUUID().toString();
		ServerSocket ss = new ServerSocket();
		// Port 0 lets the OS pick a free port, binding to loopback only, with a backlog of 16.
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
		server = ss;

		// Written after bind so the recorded port is the real one; any stale lockfile is
		// overwritten.
		Files.write(lockFile.toPath(),
				(ss.getLocalPort() + " " + token).getBytes(UTF8));
		lockFile.deleteOnExit();

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Closing the socket makes the blocked accept() throw and the listener loop
					// end on isClosed().
					if (server != null)
						server.close();
				} catch (Throwable ignore) {
				}
				try {
					lockFile.delete();
				} catch (Throwable ignore) {
				}
			}
		}, "single-instance-cleanup"));

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
			}
		}, "single-instance-listener");
		// Daemon thread, so the listener never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private void listen() {
		ServerSocket ss = this.server;
		while (ss != null && !ss.isClosed()) {
			Socket s = null;
			try {
				s = ss.accept();
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
				String tok = r.readLine();
				// The finally block still closes the rejected socket.
				if (tok == null || !tok.equals(token))
					continue; // not ours, or garbage
				String countLine = r.readLine();
				// A missing count line means zero arguments; a malformed one throws and the whole
				// connection is dropped.
				int n = countLine == null ? 0 : Integer.parseInt(countLine.trim());
				List<String> got = new ArrayList<String>();
				for (int i = 0; i < n; i++) {
					String arg = r.readLine();
					// If the stream ends early, the missing arguments are silently dropped.
					if (arg != null)
						got.add(arg);
				}
				enqueue(got);
			} catch (Throwable t) {
				// One bad or ignored connection must never stop the listener.
			} finally {
				if (s != null)
					try {
						s.close();
					} catch (Throwable ignore) {
					}
			}
		}
	}

	/** Queues arguments of this process's own launch; null or empty is ignored. */
	public void submit(String[] args) {
		if (args == null || args.length == 0)
			return;
		enqueue(Arrays.asList(args));
	}

	private synchronized void enqueue(List<String> args) {
		buffer.addAll(args);
		scheduleFlush();
	}

	/**
	 * Installs the handler and flushes arguments collected so far — including arguments passed
	 * to {@link #submit} or forwarded before the handler existed, which stay buffered until then.
	 */
	public synchronized void setHandler(Consumer<String[]> newHandler) {
		this.handler = newHandler;
		if (!buffer.isEmpty())
			scheduleFlush();
	}

	/**
	 * Without a handler nothing is scheduled, and arguments wait in the buffer until setHandler.
	 */
	private synchronized void scheduleFlush() {
		if (handler == null)
			return;
		// Every arrival cancels the pending flush and restarts the 500 ms wait, so a burst of
		// launches reaches the handler as one batch 500 ms after the last arrival.
		if (flushTimer != null)
			flushTimer.cancel();
		// Daemon timer, so a pending flush never keeps the JVM alive.
		flushTimer = new Timer("single-instance-flush", true);
		flushTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				flush();
			}
		}, (long) COALESCE_MS);
	}

	/**
	 * The handler runs under the lock; enqueue and setHandler wait until it returns, and their
	 * arguments go into the next batch.
	 */
	private synchronized void flush() {
		if (handler == null || buffer.isEmpty())
			return;
		String[] batch = buffer.toArray(new String[buffer.size()]);
		// Cleared before the call, so a batch whose handler throws is dropped, not retried.
		buffer.clear();
		try {
			handler.accept(batch);
		} catch (Throwable ignore) {
			// A handler failure must not take the gate down with it.
		}
	}
}
