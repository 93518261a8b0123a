package app.proto.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.control.AppSession;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueCollection;

/** The command link's framing: the 20-byte header and the key/value body, plain and AES, and the media header. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

	private static Packet decode(ChannelBuffer buffer) {
		Packet p = new Packet();
		assertTrue(p.decode(buffer) > 0);
		return p;
	}

	@Test
	public void headerAndBodyRoundTripWithRepeatedKeys() {
		Packet out = new Packet(10001, 1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED, 0);
		out.setGroupName("SENSORDATACTRL");
		out.addKeyValue("opu_uid", "20001");
		out.addKeyValue("CTRLTYPE", "SWITCH");
		out.addKeyValue("CTRLTYPE", "LEVEL");
		byte[] frame = out.encode();
		assertEquals(20 + 1 + "SENSORDATACTRL".length() + 2 + out.getKeyValues().serializePairs().length, frame.length);

		// the decoder waits while the body is incomplete, and leaves the bytes for the next try
		ChannelBuffer part = ChannelBuffers.wrappedBuffer(Arrays.copyOf(frame, frame.length - 1));
		assertEquals(-1, new Packet().decode(part));
		assertEquals(0, part.readerIndex());

		ChannelBuffer two = ChannelBuffers.wrappedBuffer(frame, frame);
		Packet in = decode(two);
		assertTrue(in.verify());
		assertEquals(10001, in.getFrom());
		assertEquals("1", in.getToString());
		assertEquals(CommandType.PUSH_TO_ONE_IMMED.getValue(), in.getCommand().getValue());
		assertEquals("SENSORDATACTRL", in.getGroupName());
		assertEquals("20001", in.getValue("OPU_UID"));
		assertEquals("SWITCH", in.getValue("ctrltype"));
		assertEquals(3, in.getKeyValues().getPairs().size());
		assertEquals("", in.getValue("MISSING"));
		assertEquals(frame.length, two.readableBytes());
		assertTrue(decode(two).verify());
	}

	@Test
	public void emptyBodyAndUnknownCommand() {
		Packet ping = new Packet(10001, 1, ServiceCategory.BASIC, CommandType.KEEP_ALIVE, 0);
		byte[] frame = ping.encode();
		assertEquals(20, frame.length);
		frame[16] = 0x7f; // a command value the app does not know
		Packet in = decode(ChannelBuffers.wrappedBuffer(frame));
		assertTrue(in.verify());
		assertNull(in.getCommand());
		assertNull(in.getGroupName());
	}

	@Test
	public void aesBodiesUseTheSessionKeys() {
		Packet out = new Packet(1, 10001, ServiceCategory.DATA, CommandType.PUSH_TO_ONE, 0x2000);
		out.setGroupName("ARM_ON");
		out.addKeyValue("OUID", "20001");
		out.addKeyValue("MODE", "1");
		byte[] frame = out.encode();
		assertFalse(new String(frame).contains("ARM_ON"));
		assertEquals(0, (frame.length - 20) % 16);

		Packet in = decode(ChannelBuffers.wrappedBuffer(frame));
		assertTrue(in.verify());
		assertEquals("ARM_ON", in.getGroupName());
		assertEquals("1", in.getValue("MODE"));

		byte[] key = AppSession.sessionKey;
		AppSession.sessionKey = "another key 0123".getBytes();
		try {
			assertFalse(decode(ChannelBuffers.wrappedBuffer(frame)).verify());
		} finally {
			AppSession.sessionKey = key;
		}
	}

	@Test
	public void bodyParsingRules() throws Exception {
		KeyValueCollection group = new KeyValueCollection();
		group.setGroupName("RULES");
		group.add("RULE_ID", "1");
		byte[] body = group.encode(0);
		assertTrue(new KeyValueCollection().parse(body));
		// the declared body length must match what follows
		assertFalse(new KeyValueCollection().parse(Arrays.copyOf(body, body.length + 1)));
		assertFalse(new KeyValueCollection().parse(Arrays.copyOf(body, body.length - 1)));
		byte[] noName = body.clone();
		noName[0] = 0;
		assertFalse(new KeyValueCollection().parse(noName));

		// a snapshot chunk: DATA_LEN names the raw bytes that follow it, which are not a pair
		byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 0, 1, 2, (byte) 0xff, (byte) 0xd9};
		ByteArrayOutputStream pairs = new ByteArrayOutputStream();
		pairs.write(pair("DUID", "30002"));
		pairs.write(pair("DATA_LEN", String.valueOf(jpeg.length)));
		pairs.write(jpeg);
		pairs.write(pair("END_MARK", "1"));
		ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
		snapshot.write("VIEW_SNAPSHOT_ACK".length());
		snapshot.write("VIEW_SNAPSHOT_ACK".getBytes());
		snapshot.write(pairs.size() >> 8);
		snapshot.write(pairs.size());
		pairs.writeTo(snapshot);
		KeyValueCollection in = new KeyValueCollection();
		assertTrue(in.parse(snapshot.toByteArray()));
		assertArrayEquals(jpeg, in.getBinaryData());
		assertEquals("1", in.getValue("END_MARK"));
		assertEquals(2, in.getPairs().size());
	}

	private static byte[] pair(String key, String value) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(key.length());
		b.write(key.getBytes(), 0, key.length());
		b.write(value.length());
		b.write(value.getBytes(), 0, value.length());
		return b.toByteArray();
	}

	@Test
	public void mediaHeaderRoundTrip() {
		PacketHeader out = new PacketHeader();
		out.setHasExt(1);
		out.setDirection(1);
		out.setPacketType(0x7a);
		out.setSeq(513);
		out.setTimeStamp(123456789L);
		out.setSessionId(42);
		byte[] payload = {9, 8, 7, 6, 5};
		out.setPayload(payload);
		out.setLength(payload.length);
		ChannelBuffer wire = out.serialize();
		assertEquals(20 + payload.length, wire.readableBytes());

		ChannelBuffer part = wire.copy(0, wire.readableBytes() - 1);
		assertFalse(new PacketHeader().parse(part));
		assertEquals(0, part.readerIndex());

		PacketHeader in = new PacketHeader();
		assertTrue(in.parse(wire));
		assertEquals(1, in.getDirection());
		assertEquals(0x7a, in.getPacketType());
		assertTrue(in.needsAck());
		assertEquals(513, in.getSeq());
		assertEquals(123456789L, in.getTimeStamp());
		assertEquals(42, in.getSessionId());
		assertArrayEquals(payload, in.getPayload());

		// a header without the extension bit is not one of these
		byte[] plain = new byte[20];
		plain[0] = (byte) 0x80;
		assertFalse(new PacketHeader().parse(ChannelBuffers.wrappedBuffer(plain)));
	}
}
