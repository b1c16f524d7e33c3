// Stand-in for the game's download server, which can't be had here: a small HTTP server on
// 127.0.0.1 that serves one resource pack at any path and honours Range requests (206 with the asked
// span). A run can make it cut the connection after some bytes, as a dropped line would, or hold
// the rest back until released, as a slow line would, or answer as a plain server that sends no
// length and ignores Range.
package com.nordanix.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PackServer implements AutoCloseable
{
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final ServerSocket m_socket;
	private volatile byte[] m_pack;
	private volatile int m_cutAfter = -1;
	private volatile boolean m_hold = false;

	/** Answers without Content-Length and with the whole pack whatever the Range. */
	public volatile boolean plain = false;

	/** The Range header of each request, or "" for none, oldest first. */
	public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

	public PackServer(byte[] pack) throws IOException
	{
		m_pack = pack;
		m_socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "PackServer");
		thread.setDaemon(true);
		thread.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + m_socket.getLocalPort() + "/" + path;
	}

	public void setPack(byte[] pack)
	{
		m_pack = pack;
	}

	/** The next response is reset after this many body bytes. */
	public void cutAfter(int bytes)
	{
		m_cutAfter = bytes;
	}

	/** The next response stops after this many body bytes until release() is called. */
	public void holdAfter(int bytes)
	{
		m_hold = true;
		m_cutAfter = bytes;
	}

	public synchronized void release()
	{
		m_hold = false;
		notifyAll();
	}

	private void serve()
	{
		while (!m_socket.isClosed())
		{
			try (Socket client = m_socket.accept())
			{
				answer(client);
			}
			catch (IOException e)
			{
				// the client went away, or the server was closed
			}
		}
	}

	private void answer(Socket client) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String range = "";
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
		{
			if (line.toLowerCase().startsWith("range:"))
			{
				range = line.substring(6).trim();
			}
		}
		ranges.add(range);

		byte[] pack = m_pack;
		int from = 0;
		int to = pack.length - 1;
		Matcher m = RANGE.matcher(range);
		boolean partial = !plain && m.matches();
		if (partial)
		{
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty())
			{
				to = Math.min(to, Integer.parseInt(m.group(2)));
			}
		}
		OutputStream out = client.getOutputStream();
		if (from > to)
		{
			out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		String head = partial
			? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + pack.length + "\r\n"
			: "HTTP/1.1 200 OK\r\n";
		int length = to - from + 1;
		out.write((head + (plain ? "" : "Content-Length: " + length + "\r\n") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		int cut = m_cutAfter;
		m_cutAfter = -1;
		if (cut >= 0 && cut < length)
		{
			out.write(pack, from, cut);
			out.flush();
			if (!m_hold)
			{
				client.setSoLinger(true, 0); // close with a reset, as a dropped connection
				return;
			}
			synchronized (this)
			{
				while (m_hold)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
			from += cut;
			length -= cut;
		}
		out.write(pack, from, length);
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		release();
		m_socket.close();
	}
}
