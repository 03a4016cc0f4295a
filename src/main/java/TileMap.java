/*
 * Holds one stage read from a binary stream: a grid of 4-bit tiles, placed objects, condition and
 * action tables, scripts that list action indices step by step, '|'-separated text and
 * random-encounter entries. load fills these arrays in stream order, and the other methods index
 * them, so it has to run before drawing or walk checks; initEnding instead overwrites only the
 * script, action and text tables. draw paints the map through drawMap into RpgCanvas.bufferB,
 * reusing the copy kept in RpgCanvas.bufferA together with RpgCanvas's cache fields, then overlays
 * the screen for the current script step.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    public TileMap() { }

    /**
     * Every count is read with readByte and so is signed; a count byte above 127 gives a negative
     * array size. A stream that ends early makes DataInputStream throw EOFException partway,
     * leaving this object partly filled.
     */
    public final void load(InputStream inputStream, byte stageIndex)
            throws IOException
    {
        this.stageIndex = stageIndex;
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int packedIndex = 0;
        // A value of 1 means the next tile comes from the high nibble of the current packed byte.
        int highNibble = 1;
        width = dataInputStream.readByte();
        height = dataInputStream.readByte();
        // Tiles are indexed [column][row], i.e. tiles[x][y].
        tiles = new byte[width][height];
        // 每个字节存放两个地图块，先高4位后低4位
        byte[] packed = new byte[(width * height + 1) / 2];
        dataInputStream.readFully(packed);
        int i = 0;
        while (i < height) {
            // The nibble parity carries across rows, so with an odd width a row can start
            // mid-byte: for width 3, row 0 reads byte 0 high, byte 0 low, byte 1 high, and row 1
            // starts at byte 1 low.
            int nibbleFlag = highNibble;
            for (int column = 0; column < width; column++) {
                // The byte is sign-extended when promoted, so the & 0xF is what limits both halves
                // to 0..15.
                tiles[column][i] = (byte) (nibbleFlag != 0 ? packed[packedIndex] >>> 4 & 0xF : packed[packedIndex] & 0xF);
                // The flag toggles after each tile; it turns back to 1 only after a low nibble was
                // read, which is when packedIndex moves to the next byte.
                if ((nibbleFlag = (byte)(nibbleFlag != 1 ? 1 : 0)) != 0) {
                    packedIndex++;
                }
            }
            i++;
            highNibble = nibbleFlag;
        }
        // Each object record is four bytes: x, y, image number, flag.
        objectCount = dataInputStream.readByte();
        objX = new byte[objectCount];
        objY = new byte[objectCount];
        objImage = new byte[objectCount];
        objFlag = new byte[objectCount];
        for (int j = 0; j < objectCount; j++) {
            objX[j] = dataInputStream.readByte();
            objY[j] = dataInputStream.readByte();
            objImage[j] = dataInputStream.readByte();
            objFlag[j] = dataInputStream.readByte();
        }
        // The arg2, arg3 and arg4 lists have their own lengths. Each record holds those fields
        // only while its index is below the matching count.
        conditionCount = dataInputStream.readByte();
        byte conditionArg2Count = dataInputStream.readByte();
        byte conditionArg3Count = dataInputStream.readByte();
        byte conditionArg4Count = dataInputStream.readByte();
        // Types and arg1 have one slot per condition, but arg2 to arg4 have only their own counts,
        // so for example conditionArg2 has no slot at or beyond conditionArg2Count.
        conditionTypes = new byte[conditionCount];
        conditionArg1 = new byte[conditionCount];
        conditionArg2 = new byte[conditionArg2Count];
        conditionArg3 = new byte[conditionArg3Count];
        conditionArg4 = new byte[conditionArg4Count];
        // Example: with arg counts 2, 1 and 0, record 0 reads type, arg1, arg2, arg3 and record 1
        // reads type, arg1, arg2, with arg1 dropped for type 1.
        for (int k = 0; k < conditionCount; k++) {
            conditionTypes[k] = dataInputStream.readByte();
            // Type 1 conditions store no arg1 byte, so their arg1 stays 0.
            if (this.conditionTypes[k] != 1) {
                this.conditionArg1[k] = dataInputStream.readByte();
            }
            if (k < conditionArg2Count) {
                this.conditionArg2[k] = dataInputStream.readByte();
            }
            if (k < conditionArg3Count) {
                this.conditionArg3[k] = dataInputStream.readByte();
            }
            if (k < conditionArg4Count) {
                this.conditionArg4[k] = dataInputStream.readByte();
            }
        }
        actionCount = dataInputStream.readByte();
        byte actionArg2Count = dataInputStream.readByte();
        byte actionArg3Count = dataInputStream.readByte();
        byte actionArg4Count = dataInputStream.readByte();
        actionTypes = new byte[actionCount];
        actionArg1 = new byte[actionCount];
        actionArg2 = new byte[actionArg2Count];
        actionArg3 = new byte[actionArg3Count];
        actionArg4 = new byte[actionArg4Count];
        // Action records follow the same layout as condition records, with their own three arg
        // counts.
        for (int l = 0; l < actionCount; l++) {
            actionTypes[l] = dataInputStream.readByte();
            // Types 1 and 16 store no arg1 byte.
            if (actionTypes[l] != 1 && actionTypes[l] != 16) {
                actionArg1[l] = dataInputStream.readByte();
            }
            if (l < actionArg2Count) {
                actionArg2[l] = dataInputStream.readByte();
            }
            if (l < actionArg3Count) {
                actionArg3[l] = dataInputStream.readByte();
            }
            if (l < actionArg4Count) {
                actionArg4[l] = dataInputStream.readByte();
            }
        }
        // Each script is a mode byte, then a length-prefixed condition list, then a length-prefixed
        // sequence of event indices.
        scriptCount = dataInputStream.readByte();
        scriptConditions = new byte[scriptCount][];
        scripts = new byte[scriptCount][];
        scriptModes = new byte[scriptCount];
        for (int script = 0; script < scriptCount; script++) {
            scriptModes[script] = dataInputStream.readByte();
            // The condition count and, below, the step count are single signed bytes, so each list
            // holds at most 127 entries.
            byte refLength = dataInputStream.readByte();
            scriptConditions[script] = new byte[refLength];
            for (int ref = 0; ref < refLength; ref++) {
                scriptConditions[script][ref] = dataInputStream.readByte();
            }
            byte seqLength = dataInputStream.readByte();
            scripts[script] = new byte[seqLength];
            for (int seq = 0; seq < seqLength; seq++) {
                scripts[script][seq] = dataInputStream.readByte();
            }
        }
        // The text section is a segment count, a 16-bit big-endian byte length, then two bytes per
        // character.
        textCount = dataInputStream.readByte();
        // Example: length bytes 0x01 and 0x2C give 256 + 44 = 300 bytes, i.e. 150 characters.
        int textBytes = (dataInputStream.readUnsignedByte() << 8) + dataInputStream.readUnsignedByte();
        // One slot more than the count, since a count of n separators yields n + 1 segments.
        textStart = new short[textCount + 1];
        textEnd = new short[textCount + 1];
        byte[] textData = new byte[textBytes];
        dataInputStream.readFully(textData);
        final StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (pos < textBytes) {
            // 每两个字节组成一个字符（高位在前）
            sb.append((char) ((textData[pos] << 8) + (textData[pos + 1] & 0xFF)));
            pos += 2;
        }
        text = new String(sb);
        // 以 '|' 分隔各段文本，记录每段的起止位置
        byte segment = 0;
        short lastPipe = -1;
        // Example: for "ab|cd" segment 0 gets start 0 and end 1, and the tail below gets start 3
        // and end 4; ends are inclusive, which is why readers add 1 for substring.
        for (short index = 0; index < textBytes >> 1; index++) {
            if (text.charAt(index) == '|') {
                textStart[segment] = (short)(lastPipe + 1);
                textEnd[segment] = (short)(index - 1);
                segment++;
                lastPipe = index;
            }
        }
        // The text after the last '|' (or the whole text when there is none) becomes the final
        // segment.
        this.textStart[segment] = (short)(lastPipe + 1);
        this.textEnd[segment] = (short)((textBytes >> 1) - 1);
        this.encounterCount = dataInputStream.readByte();
        // A zero or negative count reads no entries and leaves the encounter arrays as they were.
        // Example: a count of 19 is masked to 3, so three pairs are read.
        if (encounterCount > 0) {
            // A positive count keeps only its low 4 bits. Each encounter is a battle kind byte
            // followed by an enemy image byte.
            encounterCount &= 0xF;
            encounterTypes = new byte[encounterCount];
            encounterImages = new byte[encounterCount];
            for (int encounter = 0; encounter < encounterCount; encounter++) {
                encounterTypes[encounter] = dataInputStream.readByte();
                encounterImages[encounter] = dataInputStream.readByte();
            }
        }
        // When a preset is active, three encounters at (0,0), (1,1) and (2,2) replace whatever was
        // read from the file.
        if (RpgCanvas.encounterPreset > 0) {
            // This runs after the file's pairs were consumed, so the stream position is the same
            // with or without a preset.
            encounterCount = 3;
            encounterTypes = new byte[3];
            encounterImages = new byte[3];
            for (int encounter = 0; encounter < encounterCount; encounter++) {
                encounterTypes[encounter] = (byte)encounter;
                encounterImages[encounter] = (byte)encounter;
            }
        }
    }

    /**
     * Cells outside the map are never walkable; inside, tile values 0 to 6 are walkable and 7 to
     * 15 are not.
     */
    public final boolean isWalkable(final int x, final int y) {
        return x >= 0 && y >= 0 && x < this.width && y < this.height && this.tiles[x][y] < 7;
    }


    /**
     * Uses an isometric projection: a cell dx columns and dy rows from the view lands at originX +
     * 16*(dx - dy), originY + 8*(dx + dy). Example: the cell one column east of the view lands at
     * (89, 102) from origin (73, 94).
     */
    private void drawMap(Graphics graphics, final int direction, final int x, final int y) {
        byte originX = 73;
        byte originY = 94;
        boolean centered = false;
        // Standing on the cell recorded as last means no step is in progress, so the origin stays
        // at (73, 94).
        if (RpgCanvas.lastCol == x && RpgCanvas.lastRow == y) {
            centered = true;
            originX = 73;
            originY = 94;
        }
        else {
            byte offsetX = 0;
            byte offsetY = 0;
            // A step in progress shifts the origin half a cell: direction 1 gives (-8, -4), 3
            // gives (+8, -4), 5 gives (+8, +4), 7 gives (-8, +4), any other direction none.
            if (direction == 1 || direction == 7) {
                offsetX = -8;
            }
            if (direction == 3 || direction == 5) {
                offsetX = 8;
            }
            if (direction == 1 || direction == 3) {
                offsetY = -4;
            }
            if (direction == 7 || direction == 5) {
                offsetY = 4;
            }
            originX = (byte)(originX + offsetX);
            originY = (byte)(originY + offsetY);
        }
        // bufferB is cleared to black and rebuilt each frame; the screen only receives it at the
        // end.
        final Graphics bufferGraphics = RpgCanvas.bufferB.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
        // The map is fully redrawn when there is no cache, the stage differs, or the view moved
        // more than one tile in total.
        if (RpgCanvas.bufferA == null || RpgCanvas.cacheIndex != this.stageIndex || Math.abs(RpgCanvas.cacheCol - this.viewX) + Math.abs(RpgCanvas.cacheRow - this.viewY) > 1) {
            // 缓存不可用，整屏重绘地图块和对象
            for (byte tileX = 0; tileX < this.width; ++tileX) {
                for (byte tileY = 0; tileY < this.height; ++tileY) {
                    // Only the low three bits pick the image and value 7 draws nothing, so 8 to 14
                    // reuse images 0 to 6 and both 7 and 15 stay empty.
                    if ((this.tiles[tileX][tileY] & 0x7) != 0x7) {
                        TileMap.tileSet.draw(bufferGraphics, this.tiles[tileX][tileY] & 0x7, originX + (tileX - this.viewX << 4) - (tileY - this.viewY << 4), originY + (tileX - this.viewX << 3) + (tileY - this.viewY << 3));
                    }
                }
            }
            // Objects are drawn after every tile so they paint over the floor; only objects with a
            // positive flag are drawn.
            byte obj = 0;
            while (obj < this.objectCount) {
                if (this.objFlag[obj] > 0) {
                    TileMap.tileSet.draw(bufferGraphics, this.objImage[obj], originX + (this.objX[obj] - this.viewX << 4) - (this.objY[obj] - this.viewY << 4), originY + (this.objX[obj] - this.viewX << 3) + (this.objY[obj] - this.viewY << 3));
                }
                ++obj;
            }
        }
        else {
            // 复用上次缓存，按视图变化平移后只补画边缘
            byte shiftX = (byte)((RpgCanvas.cacheCol - this.viewX << 4) - (RpgCanvas.cacheRow - this.viewY << 4));
            byte shiftY = (byte)((RpgCanvas.cacheCol - this.viewX << 3) + (RpgCanvas.cacheRow - this.viewY << 3));
            // During a step the cached frame gets the same half-cell offset the origin got, e.g.
            // (-8, -4) for direction 1.
            if (!centered) {
                shiftX = (byte)(shiftX - (direction == 1 ? 8 : 0) - (direction == 7 ? 8 : 0) + (direction == 3 ? 8 : 0) + (direction == 5 ? 8 : 0));
                shiftY = (byte)(shiftY - (direction == 1 ? 4 : 0) + (direction == 7 ? 4 : 0) - (direction == 3 ? 4 : 0) + (direction == 5 ? 4 : 0));
            }
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            // Anchor 20 is TOP | LEFT, so the cached image's top-left corner goes to the shift
            // point.
            bufferGraphics.drawImage(RpgCanvas.bufferA, shiftX, shiftY, 20);
            // With no shift the cached image already matches, so no tiles are repainted.
            if (shiftX != 0 || shiftY != 0) {
                for (byte tileX = 0; tileX < this.width; ++tileX) {
                    for (byte tileY = 0; tileY < this.height; ++tileY) {
                        if ((this.tiles[tileX][tileY] & 0x7) != 0x7) {
                            short screenX = (short)(originX + (tileX - this.viewX << 4) - (tileY - this.viewY << 4));
                            short screenY = (short)(originY + (tileX - this.viewX << 3) + (tileY - this.viewY << 3));
                            // For each way the view changed, a tile qualifies only inside the
                            // matching edge band, and it must pass every band test that applies.
                            // Example: with viewX below cacheCol and viewY unchanged, only tiles
                            // with screenX < 16 or screenY < 8 are repainted.
                            if ((RpgCanvas.cacheCol <= this.viewX || screenX < 16 || screenY < 8) && (RpgCanvas.cacheRow >= this.viewY || screenX < 16 || screenY >= 294) && (RpgCanvas.cacheCol >= this.viewX || screenX >= 201 || screenY >= 294) && (RpgCanvas.cacheRow <= this.viewY || screenX >= 201 || screenY < 8)) {
                                TileMap.tileSet.draw(bufferGraphics, this.tiles[tileX][tileY] & 0x7, screenX, screenY);
                            }
                        }
                    }
                }
            }
            // Once one object has been drawn, every later flagged object is drawn too, whatever
            // the band tests say.
            int drawn = 0;
            if (RpgCanvas.cacheCol != this.viewX || RpgCanvas.cacheRow != this.viewY || RpgCanvas.cacheIndex != this.stageIndex) {
                for (byte obj = 0; obj < this.objectCount; ++obj) {
                    if (this.objFlag[obj] > 0) {
                        short objScreenX = (short)(originX + (this.objX[obj] - this.viewX) * 16 - (this.objY[obj] - this.viewY) * 16);
                        short objScreenY = (short)(originY + (this.objX[obj] - this.viewX) * 8 + (this.objY[obj] - this.viewY) * 8);
                        // The same four direction tests as for tiles, here using tileSet.isInside
                        // with a rectangle per direction; an object passes a test when isInside
                        // returns false for it.
                        if (drawn != 0 || (RpgCanvas.cacheCol <= this.viewX || !TileMap.tileSet.isInside(this.objImage[obj], objScreenX, objScreenY, 16, 8, 239, 319)) && (RpgCanvas.cacheRow >= this.viewY || !TileMap.tileSet.isInside(this.objImage[obj], objScreenX, objScreenY, 16, 0, 239, 303)) && (RpgCanvas.cacheCol >= this.viewX || !TileMap.tileSet.isInside(this.objImage[obj], objScreenX, objScreenY, 0, 0, 209, 303)) && (RpgCanvas.cacheRow <= this.viewY || !TileMap.tileSet.isInside(this.objImage[obj], objScreenX, objScreenY, 0, 8, 209, 319))) {
                            TileMap.tileSet.draw(bufferGraphics, this.objImage[obj], objScreenX, objScreenY);
                            drawn = 1;
                        }
                    }
                }
            }
        }
        // The cache is refreshed only when no step is in progress and the view or stage changed;
        // copying before the person is drawn keeps the person out of bufferA.
        if (centered && (RpgCanvas.cacheCol != this.viewX || RpgCanvas.cacheRow != this.viewY || RpgCanvas.cacheIndex != this.stageIndex)) {
            RpgCanvas.cacheIndex = this.stageIndex;
            RpgCanvas.cacheCol = this.viewX;
            RpgCanvas.cacheRow = this.viewY;
            graphics.drawImage(RpgCanvas.bufferB, 0, 0, 20);
            RpgCanvas.bufferA.getGraphics().drawImage(RpgCanvas.bufferB, 0, 0, 20);
        }
        // The person is drawn only on a cell inside the map and only for directions below 8.
        if (x >= 0 && y >= 0 && x < this.width && y < this.height && direction < 8) {
            final int personSprite = RpgCanvas.walkFrame(direction);
            // The person uses the fixed origin (73, 94), not the shifted one, so during a step the
            // map slides under a sprite placed by cell.
            RpgCanvas.gameData.draw(bufferGraphics, personSprite, 73 + (x - this.viewX << 4) - (y - this.viewY << 4), 94 + (x - this.viewX << 3) + (y - this.viewY << 3));
            // Later object redraws are clipped to the 21x31 box at (79, 74), so they can only
            // touch pixels around the person.
            clipAroundPerson(bufferGraphics);
            // An object qualifies when it lies at or beyond both coordinates of the person's
            // current or previous cell, but not on either cell. Example: with the person at (3,
            // 3), an object at (3, 5) qualifies, while one at (2, 5) does so only if the previous
            // cell was at or left of column 2 and at or above row 5.
            for (byte obj = 0; obj < this.objectCount; ++obj) {
                // 重绘挡在人物前方的对象
                if (this.objFlag[obj] > 0
                        && (x <= this.objX[obj] && y <= this.objY[obj] || RpgCanvas.lastCol <= this.objX[obj] && RpgCanvas.lastRow <= this.objY[obj])
                        && (x != this.objX[obj] || y != this.objY[obj])
                        && (RpgCanvas.lastCol != this.objX[obj] || RpgCanvas.lastRow != this.objY[obj])) {
                    final int objScreenX = originX + (this.objX[obj] - this.viewX << 4) - (this.objY[obj] - this.viewY << 4);
                    final int objScreenY = originY + (this.objX[obj] - this.viewX << 3) + (this.objY[obj] - this.viewY << 3);
                    // The box passed to overlaps is (79, 74) to (99, 104) moved by the person's
                    // projected offset, the same box as the clip when the person is on the view
                    // cell.
                    final int areaLeft = 79 + (x - this.viewX << 4) - (y - this.viewY << 4);
                    final int areaTop = 74 + (x - this.viewX << 3) + (y - this.viewY << 3);
                    if (TileMap.tileSet.overlaps(this.objImage[obj], objScreenX, objScreenY, areaLeft, areaTop, 99 + (x - this.viewX << 4) - (y - this.viewY << 4), 104 + (x - this.viewX << 3) + (y - this.viewY << 3))) {
                        TileMap.tileSet.draw(bufferGraphics, this.objImage[obj], objScreenX, objScreenY);
                    }
                }
            }
            // The clip is reset so the next frame's drawing is not limited to the person box.
            bufferGraphics.setClip(0, 0, 240, 320);
        }
        graphics.drawImage(RpgCanvas.bufferB, 0, 0, 20);
    }

    private static void clipAroundPerson(Graphics bufferGraphics) {
        bufferGraphics.setClip(79, 74, 21, 31);
    }



    /**
     * 绘制地图及当前事件画面（对话、居中文字、整屏文字）
     * @param g 图形上下文
     * @param direction 人物方向
     * @param x 人物x坐标
     * @param y 人物y坐标
     */

    public final void draw(Graphics g, final int direction, final int x, final int y) {
        // A scriptIndex of -1 means no script is running; otherwise it indexes scripts. A
        // type 8 event paints the whole screen, so the map is skipped for it.
        if (!RpgCanvas.finalScene && (RpgCanvas.instance.scriptIndex == -1 || this.actionTypes[this.scripts[RpgCanvas.instance.scriptIndex][RpgCanvas.scriptStep]] != 8)) {
            this.drawMap(g, direction, x, y);
        }
        if (RpgCanvas.finalScene) {
            try {
                // Both images are loaded once and kept in static fields for every later frame and
                // stage.
                if (TileMap.backgroundImage == null) {
                    TileMap.backgroundImage = Image.createImage("/gb.png");
                }
                if (TileMap.frameImage == null) {
                    TileMap.frameImage = Image.createImage("/gc.png");
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(TileMap.backgroundImage, 0, 30, 0);
                // Odd script steps show the frame image; even steps draw gameData image 20 at
                // (180, 170) instead.
                if (RpgCanvas.scriptStep % 2 != 0) {
                    g.drawImage(TileMap.frameImage, 2, 170, 0);
                }
                else {
                    RpgCanvas.gameData.draw(g, 20, 180, 170);
                }
            }
            catch (Exception ex) {
                // A failed load is printed and the frame goes on without the missing image.
                ex.printStackTrace();
            }
        }
        // With no script running, only the map (or final scene) is painted.
        if (RpgCanvas.instance.scriptIndex == -1) {
            return;
        }
        // The step value is an index into the action tables, not an action type.
        final byte event = this.scripts[RpgCanvas.instance.scriptIndex][RpgCanvas.scriptStep];
        switch (this.actionTypes[event]) {
            case 7: {
                // Type 7 takes its text segment from actionArg1; type 6 takes it from actionArg2.
                final byte textIndex = this.actionArg1[event];
                // textEnd is inclusive, hence the + 1 for substring's exclusive end.
                RpgCanvas.drawCenteredText(g, this.text.substring(this.textStart[textIndex], this.textEnd[textIndex] + 1));
                return;
            }
            case 6: {
                final byte textIndex = this.actionArg2[event];
                String line = this.text.substring(this.textStart[textIndex], this.textEnd[textIndex] + 1);
                final String prefix = "\u8d75\u4e91\uff1a";
                // Speakers 1 and 2 get the fixed prefix; speaker 0 shows the line as stored.
                if (this.actionArg1[event] == 1) {
                    line = new StringBuffer(line).insert(0, prefix).toString();
                }
                if (this.actionArg1[event] == 2) {
                    line = new StringBuffer(line).insert(0, prefix).toString();
                }
                RpgCanvas.gameData.draw(g, 21, 0, 240);
                // Each page holds 2 * charScale characters and subIndex picks the page. Example:
                // charScale 7, subIndex 1 shows characters 14 to 27, or 14 to the end if the line
                // is shorter.
                String page = line.substring(RpgCanvas.subIndex * RpgCanvas.charScale * 2, (RpgCanvas.subIndex * RpgCanvas.charScale * 2 + (RpgCanvas.charScale << 1) < line.length()) ? (RpgCanvas.subIndex * RpgCanvas.charScale * 2 + (RpgCanvas.charScale << 1)) : line.length());
                g.setColor(7945493);
                // Every text position below is moved down 44 pixels; the translate is undone
                // before returning.
                g.translate(0, 44);
                // A page that fits charScale characters is one line; otherwise it splits into two
                // lines at charScale.
                if (page.length() <= RpgCanvas.charScale) {
                    int textX = (240 - RpgCanvas.charScale * RpgCanvas.font.charWidth('\u4e2d')) >> 1;
                    // Example: with font height 16, 170 - 32 - 4 = 134, halved to 67, plus 150
                    // gives 217, drawn at 261 after the translate.
                    int textY = 170 - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2);
                    textY = (textY >> 1) + 150;
                    // The outline is drawn first in the outline colour, then the white text over
                    // it.
                    drawOutlinedString(g, page, textX, textY, 20);
                    g.setColor(16777215);
                    g.drawString(page, textX, textY, 20);
                }
                else {
                    int textX = (240 - RpgCanvas.charScale * RpgCanvas.font.charWidth('\u4e2d')) >> 1;
                    int textY = 170 - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2);
                    textY = (textY >> 1) + 150;
                    drawOutlinedString(g, page.substring(0, RpgCanvas.charScale), textX, textY, 20);
                    // The second line sits one font height plus a quarter lower, 20 pixels for
                    // height 16.
                    drawOutlinedString(g, page.substring(RpgCanvas.charScale, page.length()), textX, textY + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2), 20);
                    g.setColor(16777215);
                    g.drawString(page.substring(0, RpgCanvas.charScale), textX, textY, 20);
                    g.drawString(page.substring(RpgCanvas.charScale, page.length()), textX, textY + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2), 20);
                }
                if (RpgCanvas.subIndex == 0) {
                    g.setColor(16742228);
                    int textX = (240 - RpgCanvas.charScale * RpgCanvas.font.charWidth('\u4e2d')) >> 1;
                    int textY = 170 - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2);
                    textY = (textY >> 1) + 150;
                    String speaker = page.substring(0, page.indexOf("\uff1a") + 1);
                    drawOutlinedString(g, speaker, textX, textY, 20);
                    g.setColor(16777215);
                    g.drawString(speaker, textX, textY, 20);
                }
                g.translate(0, -44);
                return;
            }
            // Shows a whole segment on a black screen, ten characters per row.
            case 8: {
                final byte textIndex = this.actionArg1[event];
                final String message = this.text.substring(this.textStart[textIndex], this.textEnd[textIndex] + 1);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                final int length = message.length();
                // Example: 23 characters give 3 rows: 0 to 9, 10 to 19, 20 to 22; lineY starts at
                // 8 and grows by fontHeight before each row.
                final int lineCount = length / 10 + 1;
                int start = 0;
                int end = 10;
                int lineY = 8;
                for (int i = 0; i < lineCount; ++i) {
                    lineY += RpgCanvas.fontHeight;
                    String row;
                    if (length - end >= 0) {
                        row = message.substring(start, end);
                    }
                    else {
                        row = message.substring(start);
                    }
                    // Anchor 65 is HCENTER | BASELINE, so each row is centered on x = 120 with its
                    // baseline at lineY.
                    g.drawString(row, 120, lineY, 65);
                    start += 10;
                    end += 10;
                }
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws with the current colour, so callers set the outline colour before calling and the fill
     * colour before the final drawString.
     */
    private static void drawOutlinedString(Graphics g, String text, int x, int y, int align) {
        // 四个方向各偏移一像素绘制，形成描边效果
        g.drawString(text, x - 1, y, align);
        g.drawString(text, x + 1, y, align);
        g.drawString(text, x, y - 1, align);
        g.drawString(text, x, y + 1, align);
    }


    /**
     * Replaces the script tables with a fixed sequence: four type 6 dialogue steps showing
     * segments 0 to 3 with speaker 0, then a type 1 action. scripts gets two identical five-step
     * lists, while scriptModes and scriptConditions get one entry each; scriptCount, the map,
     * objects and the condition argument arrays keep their values.
     */
    public final void initEnding() {
        this.conditionTypes = new byte[1];
        this.conditionTypes[0] = 1;
        this.actionTypes = new byte[5];
        this.actionArg1 = new byte[5];
        this.actionArg2 = new byte[5];
        this.actionArg3 = new byte[5];
        this.actionTypes[0] = 6;
        this.actionArg1[0] = 0;
        this.actionArg2[0] = 0;
        this.actionArg3[0] = 0;
        this.actionTypes[1] = 6;
        this.actionArg1[1] = 0;
        this.actionArg2[1] = 1;
        this.actionArg3[1] = 1;
        this.actionTypes[2] = 6;
        this.actionArg1[2] = 0;
        this.actionArg2[2] = 2;
        this.actionArg3[2] = 2;
        this.actionTypes[3] = 6;
        this.actionArg1[3] = 0;
        this.actionArg2[3] = 3;
        this.actionArg3[3] = 3;
        this.actionTypes[4] = 1;
        this.scriptConditions = new byte[1][];
        this.scripts = new byte[2][];
        this.scriptModes = new byte[1];
        this.scriptModes[0] = 0;
        this.scriptConditions[0] = new byte[1];
        this.scriptConditions[0][0] = 0;
        this.scripts[0] = new byte[5];
        this.scripts[0][0] = 0;
        this.scripts[0][1] = 1;
        this.scripts[0][2] = 2;
        this.scripts[0][3] = 3;
        this.scripts[0][4] = 4;
        this.scripts[1] = new byte[5];
        this.scripts[1][0] = 0;
        this.scripts[1][1] = 1;
        this.scripts[1][2] = 2;
        this.scripts[1][3] = 3;
        this.scripts[1][4] = 4;
        // Three '|' separators split this text into four segments.
        this.text = "赵云：将军，赵云率众义士前来投靠，鞍前马后在所不辞。|公孙瓒：闻听冀州的贤能之士都想投靠袁绍，你为何投我而来？|赵云：如今天下大乱，不知谁是明主。但要追随仁政所在，因此不投靠袁绍，特来投靠于将军。|公孙瓒：好。";
        final int length = this.text.length();
        byte segment = 0;
        short lastPipe = -1;
        // Four slots match the four segments of the text above.
        this.textStart = new short[4];
        this.textEnd = new short[4];
        // The same '|' split as in load, with inclusive end indices.
        for (short index = 0; index < length; ++index) {
            if (this.text.charAt(index) == '|') {
                this.textStart[segment] = (short)(lastPipe + 1);
                this.textEnd[segment] = (short)(index - 1);
                segment++;
                lastPipe = index;
            }
        }
        this.textStart[segment] = (short)(lastPipe + 1);
        this.textEnd[segment] = (short)(length - 1);
        // Setting the count to zero leaves the encounter arrays in place, but the count governs
        // how many entries are read.
        this.encounterCount = 0;
    }

    // 地图数据
    public byte width;               // 地图宽度
    public byte height;              // 地图高度
    /**
     * Values are 0 to 15 from load's nibbles, indexed [x][y].
     */
    public byte[][] tiles;          // 地图块数据
    public byte objectCount;        // 游戏对象数量
    public byte[] objX;             // 对象x坐标
    public byte[] objY;             // 对象y坐标
    public byte[] objImage;         // 对象图像编号
    /**
     * Only objects with a positive flag are drawn.
     */
    public byte[] objFlag;          // 对象标志
    /**
     * Compared with RpgCanvas.cacheIndex to decide whether bufferA still shows this stage.
     */
    private byte stageIndex;        // 载入时传入的场景序号
    
    // 视图坐标
    public byte viewX;              // 视图x坐标
    /**
     * viewX and viewY are the cell at the projection origin; drawing uses them but nothing here
     * sets them.
     */
    public byte viewY;              // 视图y坐标
    
    // 脚本和对话数据
    public byte scriptCount;         // 脚本数量
    public byte[][] scriptConditions; // 脚本条件
    /**
     * Each entry lists action indices by step; draw reads actionTypes at
     * scripts[scriptIndex][scriptStep].
     */
    public byte[][] scripts;         // 脚本动作
    public byte[] scriptModes;       // 脚本模式
    
    // 条件数据
    private byte conditionCount;     // 条件数量
    public byte[] conditionTypes;    // 条件类型
    public byte[] conditionArg1;     // 条件参数1
    public byte[] conditionArg2;     // 条件参数2
    public byte[] conditionArg3;     // 条件参数3
    public byte[] conditionArg4;     // 条件参数4
    
    // 动作数据
    private byte actionCount;        // 动作数量
    private byte textCount;          // 文本数量
    public byte[] actionTypes;       // 动作类型
    public byte[] actionArg1;        // 动作参数1
    public byte[] actionArg2;        // 动作参数2
    public byte[] actionArg3;        // 动作参数3
    public byte[] actionArg4;        // 动作参数4
    
    // 文本数据
    public String text;              // 文本内容
    public short[] textStart;        // 文本起始位置
    /**
     * Inclusive index of each segment's last character in text.
     */
    public short[] textEnd;          // 文本结束位置
    
    // 遇敌数据
    public byte encounterCount;      // 遇敌数量
    /**
     * Each entry pairs with encounterImages at the same index.
     */
    public byte[] encounterTypes;    // 遇敌战斗种类
    public byte[] encounterImages;   // 遇敌图像

    /**
     * Must be set before drawMap runs; it draws every tile and object.
     */
    public static GameData tileSet;

    /**
     * Loaded lazily by draw on the first final-scene frame.
     */
    public static Image backgroundImage;    // 背景图像
    public static Image frameImage;         // 边框图像
}
