/*
 * Runs a loopback-only TCP server on its own thread that turns framed requests from local clients
 * into status events for the listener. The constructor starts the thread at once, and run() binds
 * the channel, publishes the chosen port, sets the ready flag and then starts one RequestReader
 * thread per accepted connection. Each reader gathers bytes, checks the four-byte header and the
 * app ID, parses the rest as JSON and hands it on together with the socket's output stream. Read
 * getPort() only after isReady() returns true; stopTask() ends the accept loop and every reader.
 */
package com.telsatia.lib.service;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGLibraryBridgeService extends Thread {
	
	private static final String YDEBUGTAG = "API_BRIDGE_SERVICE";
	public static final String YG_PACKET_HEADER = "ygpf";
		
	private InetSocketAddress mServiceAddress;
	private int mPort;
	/**
	 * Set only after mPort and mServiceAddress are written, and volatile, so a caller that sees
	 * true also sees the bound port.
	 */
	private volatile boolean mIsReady = false;
	private ContentsStatusListener mStatusListener = null;
	private int mAppId = 0;
	private ArrayList<RequestReader> mRequestChannels = new ArrayList<RequestReader>();
	
	public YGLibraryBridgeService(ContentsStatusListener pStatusListener, int pAppId) {
		super();
		mStatusListener = pStatusListener;
		mAppId = pAppId;
		mPort = 0;		// Use a random open port.
		start();
	}
	
	/**
	 * Port that accepts the requests from the network.
	 * @return
	 */
	public int getPort() {
		return mPort;
	}

	/**
	 * Returns whether the worker is initialized and ready to start accepting requests.
	 * @return
	 */
	public boolean isReady() {
		return mIsReady;
	}
	
	ServerSocketChannel mServerSocketChannel = null;
	
	@Override
	public void run() {
		
		try {
			mServerSocketChannel = ServerSocketChannel.open();
			
			// Accept requests from the loopback interface only; port 0 picks a random open port.
			mServiceAddress = new InetSocketAddress(InetAddress.getByName(null), mPort);
			
			mServerSocketChannel.socket().bind(mServiceAddress);
			// The address and port are read back after bind, because port 0 has been replaced by
			// the one the system chose.
			mServiceAddress = (InetSocketAddress)mServerSocketChannel.socket().getLocalSocketAddress();
			mPort = mServerSocketChannel.socket().getLocalPort();
					
		} catch (IOException e) {
			// If there is an error initializing, don't start the loop.
			return;
		}
		
		mIsReady = true;
		
		try {
			while (true) {
				RequestReader channel = new RequestReader(mServerSocketChannel.accept());
				mRequestChannels.add(channel);
				channel.start();
			}
		} catch (IOException e) {
			// A closed server channel makes accept() throw, which is how stopTask() ends this
			// loop; all open readers are then closed as well.
			for (RequestReader channel : mRequestChannels) {
				channel.stopTask();
			}
			mRequestChannels.clear();
		}
	}

	public void stopTask() {
		try {
			mServerSocketChannel.close();
		} catch (IOException e) {
		}
	}

	class RequestReader extends Thread {
		private SocketChannel mSocketChannel;
		private final int BUFFER_SIZE = 2048;
		/**
		 * Keeps bytes across reads until a whole packet has arrived; its position marks how much
		 * has come in so far.
		 */
		private ByteBuffer mBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		private DataOutputStream mWriter = null;
		
		public RequestReader(SocketChannel pSocketChannel) {
			super();
			mSocketChannel = pSocketChannel;
			Socket socket = mSocketChannel.socket();
			try {
				mWriter = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
			}				
		}
		
		private void handleRequest() throws IOException {
			try {
				while (mSocketChannel.isConnected()) {
		            int len = mSocketChannel.read(mBuffer);
		            // End of stream: the peer has closed the connection.
		            if (len < 0) {
		            	break;
		            }
		            if (len <= 0) {
		            	continue;
		            }
		            // The duplicate shares content but has its own position, so flip() and the
		            // reads in validateBuffer() leave the gathered bytes in mBuffer untouched.
		            ByteBuffer buffer = mBuffer.duplicate();
		            buffer.flip();
		            // a full buffer that still holds no whole packet can never become one: drop it
		            if (validateBuffer(buffer) || !mBuffer.hasRemaining())
		            	mBuffer.clear();
			    }
			} finally {
				// Runs on end of stream, on a read error or after stopTask(), so the connection is
				// always closed when this reader stops.
				mSocketChannel.close();
			}
		}
		
		private void processRequest(JSONObject pRequest) {
			if (mStatusListener == null || pRequest == null)
				return;
				
			String method = pRequest.optString("method");
			
			// Methods missing from the map, or mapped to zero or less, are ignored.
			Integer eventStatus = ContentsStatusEvent.MethodMap.get(method);
			if (eventStatus == null || eventStatus <= 0)
				return;
				
			JSONArray params = pRequest.optJSONArray("params");
			// The event carries this connection's output stream, so the listener can reply to the
			// same client.
			ContentsStatusEvent requestStatusEvent = new ContentsStatusEvent(mWriter, eventStatus, "", params);
			mStatusListener.onContentStatusChanged(requestStatusEvent);
		}

		/**
		 * Returns false only while the packet (its header, app ID or JSON) is not complete yet, so
		 * that the buffer is kept for more bytes; a refused packet is dropped.
		 */
		private boolean validateBuffer(ByteBuffer pBuffer) {
			int bufferLen = pBuffer.limit();
			// A packet is four header bytes, a big-endian four-byte app ID, then UTF-8 JSON. For
			// example, "ygpf" (matched ignoring case), 00 00 00 07 and a JSON object is accepted
			// when mAppId is 7.
			if (bufferLen < 8) {
				return false;
			}
			
			byte[] bufferData = new byte[4];

			// Read Packet header
			pBuffer.get(bufferData, 0, 4);
			boolean headerMatches;
			try {
				String header = new String(bufferData, "utf-8");
				headerMatches = YG_PACKET_HEADER.equalsIgnoreCase(header);
			} catch (UnsupportedEncodingException e1) {
				return false;
			}
			// A wrong header or app ID returns true, so the caller drops the buffer instead of
			// waiting for more bytes.
			if (! headerMatches) {
				return true;
			}
			
			// App ID
			int appId = pBuffer.getInt();
			if (appId != mAppId) {
				return true;
			}
			
			// JSON payload follows the header and the app ID
			byte [] dataMessage = new byte[bufferLen - 8];
			pBuffer.get(dataMessage);
			JSONObject oJson;
			// Everything after the first eight bytes is parsed as JSON, and text that does not
			// parse yet returns false, so the buffer is kept and tried again after the next read.
			try {
				oJson = new JSONObject(new String(dataMessage, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				return false;
			} catch (JSONException e) {
				return false;
			}
			processRequest(oJson);
			
			return true;
		}
		
		@Override
		public void run() {
			try {
				handleRequest();
			} catch (IOException e) {
			}
		}

		public void stopTask() {
			try {
				mSocketChannel.close();
			} catch (IOException e) {
			}
		}
	}
}
