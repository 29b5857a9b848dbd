import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** TileMap's wall and ground collision on a 5x4 room: walls in columns 0 and 4, the floor on row 3. */
public class TileMapTest {

	static TileMap room() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {0, 22, 0});
		out.writeShort(5);
		out.writeShort(4);
		out.write(new byte[] {1, 0, 0});
		out.writeShort(0);
		out.writeShort(0);
		// row offsets (counting the 10-byte table), then each row: first column, fills, count, tiles
		for (int row = 0; row <= 4; row++) {
			out.writeShort(10 + row * 9);
		}
		for (int row = 0; row < 4; row++) {
			out.write(new byte[] {0, 0, 5, 0});
			out.write(row == 3 ? new byte[] {1, 1, 1, 1, 1} : new byte[] {1, 2, 2, 2, 1});
		}
		out.write(new byte[] {0, 0, 0});
		// tile 1 blocks; tile 2 (sky) has no attribute
		out.writeShort(1);
		out.write(new byte[] {1, 1});
		out.writeShort(0);
		out.writeByte(0);
		out.writeShort(0);
		TileMap map = new TileMap(240, 320);
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return map;
	}

	static AnimatedSprite sprite(int x, int y, int velX, int velY) {
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.halfWidth = 8;
		sprite.boxHeight = 20;
		sprite.x = x;
		sprite.y = y;
		sprite.fixedX = x << 8;
		sprite.fixedY = y << 8;
		sprite.fixedVelX = velX;
		sprite.fixedVelY = velY;
		return sprite;
	}

	@Test
	public void wallsStopSideMovesAndTheFloorStopsAFall() throws Exception {
		TileMap map = room();
		assertTrue(map.isBlockedAt(5, 30));
		assertTrue(map.isBlockedAt(50, 70));
		assertFalse(map.isBlockedAt(50, 30));

		// left wall: moving left is stopped (4), moving right is free
		AnimatedSprite sprite = sprite(28, 60, -300, 0);
		assertEquals(4, map.checkWalls(sprite));
		assertEquals(0, sprite.fixedVelX);
		assertEquals(0, map.checkWalls(sprite(28, 60, 300, 0)));
		// right wall: moving right is stopped (8)
		assertEquals(8, map.checkWalls(sprite(82, 60, 300, 0)));

		// falling in the air speeds up by gravity (413 per step)
		sprite = sprite(55, 30, 0, 1000);
		assertEquals(0, map.moveSprite(sprite, 0));
		assertEquals(1413, sprite.fixedVelY);
		// falling onto the floor lands on its top edge (row 3 = 66) and stops (2)
		sprite = sprite(55, 60, 0, 2000);
		assertEquals(2, map.moveSprite(sprite, 0));
		assertEquals(66, sprite.y);
		assertEquals(0, sprite.fixedVelY);
	}
}
