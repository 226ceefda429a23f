/*
 * Moves packets over one given DatagramSocket to a fixed address and port. receive and send reuse
 * a single DatagramPacket pointed at the RtcpPacket's own buffer; receive blocks and then stores
 * the received byte count as the wrapper's length. sendPacket builds a new datagram for each
 * RtpPacket.
 */
package com.cymero.sdk.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpTransport {

	DatagramSocket socket;
	DatagramPacket packet;
	InetAddress address;
	int port;

	public UdpTransport(DatagramSocket socket, InetAddress address, int port) {
		this.socket = socket;
		this.address = address;
		this.port = port;
		packet = new DatagramPacket(new byte[1], 1);
	}

	public int receive(RtcpPacket packetWrapper) throws IOException {
		packet.setData(packetWrapper.buffer);
		packet.setLength(packetWrapper.buffer.length);
		socket.receive(packet);

		// complete connection automatically
		if (!socket.isConnected()) {
			// The socket connects to the first sender it hears from, so later receives only accept
			// datagrams from that address and port.
			socket.connect(packet.getAddress(), packet.getPort());
		}

		packetWrapper.length = packet.getLength();
		return packetWrapper.length;
	}

	public void send(RtcpPacket packetWrapper) throws IOException {
		packet.setData(packetWrapper.buffer);
		packet.setLength(packetWrapper.length);
		packet.setAddress(address);
		packet.setPort(port);
		socket.send(packet);
	}

	public void sendPacket(RtpPacket packetWrapper) throws IOException {
		DatagramPacket packet = new DatagramPacket(packetWrapper.buffer,
				packetWrapper.length, address, port);
		socket.send(packet);
	}

	public void close() {
	}
}
