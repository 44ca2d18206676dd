/*
 * Turns H.264 RTP payloads into start-code-prefixed samples and splits outgoing samples into RTP
 * payloads. On the receive side, setSDPCodecInfo reads the profile and parameter sets from an SDP
 * line. From them it builds the format block and codecConfig, and it may derive the frame size.
 * handlePacket sends codecConfig once. It then writes each payload's NAL units, each behind a
 * start code, into outputBuffer and hands the result to the channel as one sample. checkForHeader
 * shares frameOffsets and nalDepth with handlePacket, and handlePacket resets both after every
 * packet. On the send side, handleSample cuts a sample into FU-A fragments of up to 1436 bytes, or
 * wraps it in one STAP-A or plain payload.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

final class H264RTPHandler extends RTPHandler
{
    /**
     * Filled from the three hex pairs of the profile-level-id value and copied into bytes 17, 19
     * and 20 of the format block.
     */
    private int profileIdc, levelIdc, profileCompat;
    /**
     * Zero means no offsets were recorded, so handlePacket treats the payload by its own NAL type.
     */
    private int nalDepth = 0;							// last used index in frameOffsets
    /**
     * extraFlags is ORed into the flags of every sample sent after setFrameFlag is called.
     */
    private int startCodeLength = 4, seqNumber, timestamp, extraFlags;
    /**
     * Entry 0 is always 0, entries 1..nalDepth come from checkForHeader, and entry nalDepth+1 is
     * the payload length, so each NAL size is the gap between neighbours.
     */
    private int[] frameOffsets = new int[128];
    /**
     * Refilled from offset 0 for each packet; ensureCapacity grows it and nothing shrinks it.
     */
    private byte[] outputBuffer = new byte[65536];
    
    private byte[] codecConfig, startCode = new byte[] {0,0,0,1};
    private byte[][] parameterSets;
    /**
     * configSent is set once for the handler's life; configSentThisPacket limits sendCodecConfig
     * to one send per handlePacket call; keyFrameSeen stays false until the first IDR and marks
     * earlier samples with flag 4.
     */
    private boolean configSent, flushed, idrFrame, configSentThisPacket, useStapA = true, keyFrameSeen;
    private boolean logSei = true;

    H264RTPHandler(DSMediaType type, RTPChannel ch)
    {
        channel = ch;
        mediaType = type;
        sampleSize = 4;
        // If subtype, width or height is still zero, prescan or setSDPCodecInfo sets readiness
        // later.
        parserReady = mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0;
        mediaType.setFormatType(3);
        bitstreamParser = BitstreamParser.createForType(9);
    }
    
    public void setSDPCodecInfo(String rtpMapLine)
    {
        // Each parameter value ends at the next ';', else at "\r\n", else at the end of the line.
        int countPos = rtpMapLine.indexOf(";", rtpMapLine.indexOf("packetization-mode="));
        if(countPos < 0) countPos = rtpMapLine.indexOf("\r\n", rtpMapLine.indexOf("packetization-mode="));
        if(countPos < 0) countPos =  rtpMapLine.length();
        // parsed only to reject a malformed packetization-mode value; the parameter may be left out
        if(rtpMapLine.indexOf("packetization-mode=") >= 0) Integer.valueOf( rtpMapLine.substring(rtpMapLine.indexOf("packetization-mode=") + "packetization-mode=".length(), countPos)).intValue();
        
        countPos = rtpMapLine.indexOf(";", rtpMapLine.indexOf("id="));
        if(countPos < 0) countPos = rtpMapLine.indexOf("\r\n", rtpMapLine.indexOf("id="));
        if(countPos < 0) countPos =  rtpMapLine.length();
        String str = rtpMapLine.substring(rtpMapLine.indexOf("id=")+3, countPos);

        // Example: "42E01F" gives profileIdc 0x42 = 66, profileCompat 0xE0 and levelIdc 0x1F = 31.
        profileIdc = Integer.parseInt(str.substring(0, 2), 16);
        profileCompat = Integer.parseInt(str.substring(2, 4), 16);
        levelIdc = Integer.parseInt(str.substring(4, 6), 16);
        
        countPos = rtpMapLine.indexOf(";", rtpMapLine.indexOf("sets="));
        if(countPos < 0) countPos = rtpMapLine.indexOf("\r\n", rtpMapLine.indexOf("sets="));
        if(countPos < 0) countPos =  rtpMapLine.length();
        String spropSets = rtpMapLine.substring(rtpMapLine.indexOf("sets=")+5, countPos);
        // The value holds base64 parameter sets separated by commas; a set that fails to decode
        // leaves its slot null and adds nothing to size.
        String[] sets = spropSets.split(",");
        
        parameterSets = new byte[sets.length][];
        int size = 0;
        for(int i = 0; i < sets.length; i++) {
            try {
                parameterSets[i] = DSJUtils.base64decode(sets[i].getBytes());
                DSJUtils.dump(4, "spropSet: " + i, parameterSets[i], 0, parameterSets[i].length);
                size += parameterSets[i].length;
            } catch(Exception e) {}
        }
        
        // avcsh holds a 22-byte header plus a 2-byte length before each set, and codecConfig holds
        // a 4-byte start code before each set. Example: a 10-byte SPS and a 4-byte PPS give
        // 22+14+4 = 40 and 14+8 = 22 bytes.
        byte[] avcsh = new byte[22 + size + (parameterSets.length << 1)];
        codecConfig = new byte[size + (parameterSets.length << 2)];
        // Only bytes 16, 17, 19 and 20 of the header are set; the rest stay zero.
        avcsh[16] = 1;
        avcsh[17] = (byte) profileIdc;
        avcsh[19] = (byte) levelIdc;
        avcsh[20] = (byte) profileCompat;

        // p walks avcsh and q walks codecConfig, with r just past the start code. For a 10-byte
        // SPS: codecConfig gets the start code at 0..3 and the SPS at 4..13, so q becomes 14;
        // avcsh gets the length 10 at 22..23 and the SPS at 24..33, so p becomes 34.
        for(int i = 0, p = 22, q = 0, r; i < parameterSets.length; i++) {
            r = q + startCodeLength;
            System.arraycopy(startCode, 0, codecConfig, q, startCodeLength);
            DSJUtils.writeShort((short) parameterSets[i].length, avcsh, p);
            p += 2;
            System.arraycopy(parameterSets[i], 0, codecConfig, r, parameterSets[i].length);
            System.arraycopy(parameterSets[i], 0, avcsh, p, parameterSets[i].length);
            p += parameterSets[i].length;
            q = r + parameterSets[i].length;
        }

        mediaType.setFormatBlock(avcsh);
        // The size is derived only when missing, from the first parameter set with its one-byte
        // NAL header skipped.
        if(mediaType.getWidth() == 0 || mediaType.getHeight() == 0) {
            if(DSEnvironment.getDebugLevel() > 4) {
                bitstreamParser.parseInt(104, parameterSets[0], 1, parameterSets[0].length, -1);
            }
            int picWidthMbs = bitstreamParser.parseInt(104, parameterSets[0], 1, parameterSets[0].length, 8035);
            int picHeightMbs = bitstreamParser.parseInt(104, parameterSets[0], 1, parameterSets[0].length, 8036);
            int frameMbsOnly = bitstreamParser.parseInt(104, parameterSets[0], 1, parameterSets[0].length, 8037);
            // Parser values are treated as counts minus one in 16-pixel macroblocks. Example: 79
            // gives 1280 wide; 44 with frameMbsOnly 1 gives 720 high, and frameMbsOnly 0 doubles
            // it to 1440.
            mediaType.setWidth((picWidthMbs + 1) << 4);
            mediaType.setHeight(((picHeightMbs + 1) << 4) * (2 - frameMbsOnly));
        }
        // the size is known: the packets of the first frame are told apart already
        parserReady = true;
    }
    
    public String getMIMEType() { return "video/H264"; }
    
    /**
     * Once true, readiness is returned at once; until then the media type is checked again on
     * every packet.
     */
    public boolean prescan(byte[] packet, int payloadOffset)
    {
        if(parserReady) return true;
        parserReady = mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0;
        return parserReady;
    }
    
    public int checkForHeader(byte[] data, int pos)
    {
        // Offsets are recorded only after readiness and for a positive packetIndex.
        if(!parserReady || packetIndex <= 0) return pos;
        // With sampleSize 4, the offset is taken only when pos is packetIndex + 3.
        if(pos != packetIndex + sampleSize - 1) return pos;
        
        try {
            // On overflow, nalDepth is already incremented, the replacement table starts zeroed,
            // and this offset is not stored.
            frameOffsets[++nalDepth] = packetIndex;
        } catch(Exception e) {
            // grow the offset table
            frameOffsets = new int[frameOffsets.length << 1];
        }
        
        DSJUtils.dump(7, nalDepth + " headerCheck at "+ packetIndex, data, packetIndex, 4);
        // Clearing packetIndex keeps the same position from being recorded twice.
        packetIndex = -1;
        
        return pos;
    }

    public boolean handlePacket(byte[] packet, int payloadOffset, int payloadLength,
                                int frameNumber, int timeStamp, int flags)
    {
        // Once the inherited ready flag is set, no packet is handled.
        if(ready) return false;
        
        // a frame that lost a packet, or starts with an FU-A fragment other than the first, is left out
        boolean whole = framePacketsComplete(frameNumber) && !((packet[0] & 0x1F) == 28 && (packet[1] & 0x80) == 0);
        flushed = false;
        idrFrame = false;
        // This gives the last contained NAL the size payloadLength minus its offset.
        frameOffsets[nalDepth + 1] = payloadLength;
        timestamp = timeStamp;
        seqNumber = frameNumber;
        configSentThisPacket = false;

        if(!configSent) {
           
            // The first packet makes two config sends: this one with flags 33 at half a timestamp
            // delta back, then the one below with timestamp 0, sequence -1 and flags 32.
            sendCodecConfig(true);
            DSJUtils.dump(6, "Setting avcC\n", codecConfig, 0, codecConfig.length);
            
            channel.sendPacket(codecConfig, 0, codecConfig.length,
                                    0,
                                    -1,
                                    32);
            configSent = true;
        }
        
        int nalType, nri, outOffset = 0;
        configSentThisPacket = false;

        // Only nalType steers the dispatch; nri is only logged.
        nalType = bitstreamParser.parseInt(102, packet, 0, 4, 8001);
        nri = bitstreamParser.parseInt(102, packet, 0, 4, 8000);
        DSJUtils.logln(5, "NAL type: "+ nalType +" nri: "+ nri +" cf: "+ (nalDepth + 1) +", total Length: "+ payloadLength);
        
        // Types 7 and 8 produce no output here; types 24 and 25 carry length-prefixed units, and
        // type 28 carries one fragment.
        if(nalDepth > 0) outOffset = appendContained(nalType, packet, outOffset);
        else {
            switch (nalType) {
            case 1: outOffset = appendNonIdr(packet, 0, outOffset, payloadLength); break;
            case 5: outOffset = appendIdr(packet, 0, outOffset, payloadLength); break;
            case 6: outOffset = appendSei(packet, 0, outOffset, payloadLength-1); break;
            case 7: DSJUtils.logln(7, "SPS - Sequence Parameter Set "); break;
            case 8: DSJUtils.logln(7, "PPS - Picture Parameter Set "); break;
            case 24: case 25: outOffset = appendStapA(packet, 0, outOffset, payloadLength, nalType == 25); break;
            case 28: outOffset = appendFuA(packet, 0, outOffset, payloadLength); break;
            default: DSJUtils.logln(3, "unhandled NALType: "+ nalType);
            }
        }
        // Reset for the next packet; unused entries are filled with Integer.MAX_VALUE.
        nalDepth = 0;
        frameOffsets[0] = 0;
        for(int i = 1; i < frameOffsets.length; i++) frameOffsets[i] = Integer.MAX_VALUE;
        
        // An SPS, a PPS, an unhandled type or an FU-A fragment with no body writes nothing, so no
        // sample is sent.
        if(outOffset <= 0) return false;
        // Bit 8 of the incoming flags is dropped. Example: flags 9 on a non-IDR frame before any
        // IDR gives 9&~8 = 1, then 1|4 = 5.
        int sampleFlags = flags & ~8;
        if(idrFrame) {
            sampleFlags |= 1;
            keyFrameSeen = true;
        }
        if(!keyFrameSeen) sampleFlags |= 4;
        sampleFlags |= extraFlags;
        // Byte 4 is the header of the first output NAL after its start code. codecConfig[0] is the
        // first byte of startCode, which is 0, so any type of 24 or more is rejected.
        if(((outputBuffer[4] & 0x1F) >= 24) && ((outputBuffer[4] & 0x1F) != codecConfig[0])) {
            DSJUtils.logln(2, "H264 RTPHandler, invalid NAL type: "+ DSJUtils.hex(outputBuffer[4] & 0x1F));
             return false;
        }
        // An incomplete frame still updates idrFrame and keyFrameSeen but is not sent.
        if(!whole) return false;
        channel.sendPacket(outputBuffer, 0, outOffset,
                  timeStamp,
                  frameNumber,
                  sampleFlags);

        return true;
    }
    
    final void setFrameFlag(int flag) {
        // The argument is not read; bit 0x10 stays set for every later sample.
        extraFlags |= 0x10;
    }
    
    /**
     * Example: timestamp 9000 with an RTP timestamp delta of 3000 sends the config at 7500, with
     * sequence number seqNumber+1; append chooses flags 33 over 32.
     */
    private void sendCodecConfig(boolean append)
    {
        if(configSentThisPacket) return;
        
        channel.sendPacket(codecConfig, 0, codecConfig.length,
                timestamp - channel.getRTPTimeStampDelta() / 2,
                seqNumber + 1,
                append ? 33 : 32);				
        configSentThisPacket = true;
    }
    

    /**
     * off first skips the aggregate header byte, plus two more bytes when withDonl. Each unit is
     * then a 2-byte big-endian size followed by that many NAL bytes. Example: bytes 18 00 05
     * followed by 5 NAL bytes copy the unit and move off from 1 to 8.
     */
    private int appendStapA(byte[] data, int off, int outOffset, int endOffset, boolean withDonl)
    {
        int nextNalSize = 0;
        off += withDonl ? 3 : 1;
        
        while(off < endOffset - (withDonl ? 3 : 1)) {
            try {
                nextNalSize = (data[off] & 0xFF) << 8 | data[off+1] & 0xFF;

                DSJUtils.dump(6, " STAP_A nalu: "+ ((data[off+2]) & 0x1F) +"  size "+ nextNalSize, data, off-1, 16);
                
                // Example: endOffset 20, off 10 and a size of 30 retry the read at 9..10; if that
                // still overruns, the size is cut to 20 - 12 = 8.
                if(off + nextNalSize > endOffset) { // retry with the size word one byte earlier
                    nextNalSize = ((data[off-1] & 0xFF) << 8) | (data[off] & 0xFF);
                    if(off + nextNalSize > endOffset) {
                        DSJUtils.logln(2, "STAP_A - read size too large: "+ nextNalSize +"  "+ off);
                        nextNalSize = endOffset - (off+2);
                    }
                }

                reserve(data, off + 2, outOffset, nextNalSize);
                // Any contained type-5 unit marks the whole sample as an IDR frame.
                if((data[off + 2] & 0x1F) == 5) idrFrame = true;
                System.arraycopy(startCode, 0, outputBuffer, outOffset, startCodeLength);
                outOffset += startCodeLength;

                System.arraycopy(data, off + 2, outputBuffer, outOffset, nextNalSize);
                outOffset += nextNalSize;
                off += nextNalSize + 2;
            } catch(Exception e) {
                DSJUtils.logln(2, "appendSTAP_A: "+ e.toString() +"  "+ nextNalSize);
                // On failure, the buffer is grown for later packets and the rest of the aggregate
                // is dropped.
                ensureCapacity(outOffset + nextNalSize);
                break;
            }
        }
        
        return outOffset;
    }
    
    /**
     * reserve grows outputBuffer before the copy. If a copy still throws, outOffset keeps whatever
     * was already counted, and the buffer is grown for the next call.
     */
    private int appendNonIdr(byte[] data, int off, int outOffset, int nalSize)
    {
        try {
            reserve(data, off, outOffset, nalSize);
            System.arraycopy(startCode, 0, outputBuffer, outOffset, startCodeLength);
            outOffset += startCodeLength;
            
            System.arraycopy(data, off, outputBuffer, outOffset, nalSize);
            outOffset += nalSize;
        } catch(Exception e) {
            DSJUtils.logln(2, "appendNonIDR: "+ e.toString());
            ensureCapacity(outOffset + nalSize);
        }
        return outOffset;
    }
    
    private int appendIdr(byte[] data, int off, int outOffset, int nalSize)
    {
        try {
            // Set before the copy, so the sample counts as IDR even if the copy fails.
            idrFrame = true;
            reserve(data, off, outOffset, nalSize);
            System.arraycopy(startCode, 0, outputBuffer, outOffset, startCodeLength);
            outOffset += startCodeLength;
            
            System.arraycopy(data, off, outputBuffer, outOffset, nalSize);
            outOffset += nalSize;
        } catch(Exception e) {
            DSJUtils.logln(2, "appendIDR: "+ e.toString());
            ensureCapacity(outOffset + nalSize);
        }
        return outOffset;
    }
    
    private int appendSei(byte[] data, int off, int outOffset, int nalSize)
    {
        // Same copy as appendNonIdr, with a hex dump while logSei is on.
        if(logSei) DSJUtils.dump(2, "SEI - Supplemental enhancement info ", data, off, nalSize);
        
        try {
            reserve(data, off, outOffset, nalSize);
            System.arraycopy(startCode, 0, outputBuffer, outOffset, startCodeLength);
            outOffset += startCodeLength;
            
            System.arraycopy(data, off, outputBuffer, outOffset, nalSize);
            outOffset += nalSize;
        } catch(Exception e) {
            DSJUtils.logln(2, "appendSEI: "+ e.toString());
            ensureCapacity(outOffset + nalSize);
        }
        return outOffset;
    }

    /**
     * off holds the FU indicator and off+1 the FU header. A start fragment rebuilds the NAL header
     * in place at off+1 and copies from there (n = 1). Other fragments skip both bytes (n = 2) and
     * get no start code, so their bytes continue the NAL opened earlier.
     */
    private int appendFuA(byte[] data, int off, int outOffset, int nalSize)
    {
        int nalu, n = 1;
        
        try {
            reserve(data, off, outOffset, nalSize);
            nalu = data[off+1] & 0x1F;
            DSJUtils.logln(6, "   FU, nalu: " + nalu);
            if((data[off + 1] & (1 << 7)) != 0)	{
                // Example: indicator 0x7C and header 0x85 give 0x60 | 0x05 = 0x65, a type-5
                // header, so the codec config is sent before the IDR data.
                byte cHeader = (byte) ((data[off] & 0xE0) | (data[off+1] & 0x1F));
                DSJUtils.logln(6, "   org. Header: "+ DSJUtils.hex(cHeader) +", framestart.");
                data[off+1] = cHeader;
                
                if((cHeader & 0x1F) == 5)	{
                    sendCodecConfig(false);
                    idrFrame = true;
                }
                System.arraycopy(startCode, 0, outputBuffer, outOffset, startCodeLength);
                outOffset += startCodeLength;
            }
            else n = 2;
            // A fragment holding only its header bytes adds nothing.
            if((nalSize -= n) <= 0) return outOffset;
            System.arraycopy(data, off + n, outputBuffer, outOffset, nalSize);
            
            outOffset += nalSize;
            
        } catch(Exception e) {
            DSJUtils.logln(2, "appendFU_A: "+ e.toString() +"  "+ data.length +"  "+ off +"  "+ outputBuffer.length +"  "+ outOffset +"  "+ nalSize);
            ensureCapacity(outOffset + nalSize);
        }
        return outOffset;
    }
    
    /**
     * Walks units 0..nalDepth, each spanning frameOffsets[i] to frameOffsets[i+1], and dispatches
     * on each unit's own type. Example: offsets 0, 120, 300 give units of 120 and 180 bytes. An
     * aggregate unit gets the absolute end offset, and type 29 goes through the FU-A path.
     */
    private int appendContained(int nalType, byte[] data, int outOffset)
    {
        int containedNALType = 0, off;
        
        for(int i = 0; i <= nalDepth; i++) {
            off = frameOffsets[i];
            containedNALType = bitstreamParser.parseInt(102, data, off, 4, 8001);
            DSJUtils.logln(6, "appending contained : "+ i +", parent NAL type: "+ nalType +" , frame at "+ frameOffsets[i] +", length: "+ (frameOffsets[i+1] - frameOffsets[i]) +"\n containedNALType: "+ containedNALType);
            switch(containedNALType) {
                case 1: outOffset = appendNonIdr(data, off, outOffset, frameOffsets[i+1] - frameOffsets[i]); break;
                case 5: outOffset = appendIdr(data, off, outOffset, frameOffsets[i+1] - frameOffsets[i]); break;
                case 6: outOffset = appendSei(data, off, outOffset, frameOffsets[i+1] - frameOffsets[i] - 1); break;
                case 24: case 25: outOffset = appendStapA(data, off, outOffset, frameOffsets[i+1], containedNALType == 25); break;
                case 28: case 29: outOffset = appendFuA(data, off, outOffset, frameOffsets[i+1] - frameOffsets[i]); break;
                default: DSJUtils.logln(7, "nalType: "+ nalType +" unhandled contained NAL: "+ containedNALType); break;
            }
        }
        
        return outOffset;
    }
    
    private void ensureCapacity (int minSize) {
        
        if(minSize > outputBuffer.length) {
            // Example: a length of 65536 and a minSize of 140000 double to 131072, which is still
            // short, so 140000 is used.
            int newSize = outputBuffer.length << 1;
            if(newSize < minSize) newSize = minSize;
            byte[] grown = new byte[newSize];
            System.arraycopy(outputBuffer, 0, grown, 0, outputBuffer.length);
            outputBuffer = grown;
            DSJUtils.logln(2, "H264_RTPHandler increased output buffer");
        }
    }
    
    private void reserve(byte[] data, int off, int outOffset, int nalSize) {
        // The buffer grows only for a valid source range; otherwise the caller's arraycopy throws
        // and its catch handles it.
        if(off >= 0 && nalSize >= 0 && nalSize <= data.length - off && outOffset >= 0) {
            ensureCapacity(outOffset + startCodeLength + nalSize);
        }
    }
    
    private static byte[][] logFragmentation(SampleBuffer sb)
    {
        // Walks 4-byte length prefixes and logs each unit; the null result makes handleSample
        // return null for such samples.
        int p = 0, l = DSJUtils.readInt(sb.getSample(), 0), nalType, nri;
        while(p < sb.getSampleLength())	{
            nalType = sb.getSample()[p+4] & 0x1F;
            nri = (sb.getSample()[p+4] >> 5) & 0x3;
            DSJUtils.logln(l +" "+ nalType +" "+ nri +" "+ sb.getSampleTime());
            DSJUtils.dump(sb.getSample(), p, p+16);
            p += l + 4;
            l = DSJUtils.readInt(sb.getSample(), p);
        }
        DSJUtils.logln(-1, "H264, currently unsupported fragmentation");
        return null;
    }
    
    public byte[][] handleSample(SampleBuffer sb, int header_length)
    {
        int nalType = -1, nri = -1, i = 0, remains, chunkLen;
        
        // For start-code samples, header[0] is the NAL header and header[1..2] is a 16-bit
        // position. The scan stops at the first slice, type 1 or 5, with i at its position.
        if(DSJUtils.MPEGStart(sb.getSample(), 0, 4))
        {											// start code prefixed NAL units
            while(i != -1 && i < sb.getSampleLength()) {
                byte[] header = bitstreamParser.getHeader(102, sb.getSample(), i);   
                if(header == null) break;
                DSJUtils.logln("NAL unit at: "+ (((header[1] & 0xFF) << 8) | (header[2] & 0xFF)) +" type: "+ DSJUtils.hex(header[0] & 0x1F));
                nalType = header[0] & 0x1F;
                nri = (header[0] >> 5) & 0x3;

                i = ((header[1] & 0xFF)<<8) | (header[2] & 0xFF);
                if(nalType == 1 || nalType == 5) break;	// stop at the first slice
            }
        }
        // Reached when there is no start code or no header was found; only a sample holding a
        // single length-prefixed unit is accepted, and its data starts at 4.
        if(nalType < 0 && nri < 0) { // length prefixed NAL unit; NalType and NRI unknown
            
            if(DSJUtils.readInt(sb.getSample(), 0) != sb.getSampleLength()-4) return logFragmentation(sb);
            
            i = 4;
            nalType = sb.getSample()[4] & 0x1F ;
            nri = (sb.getSample()[4] >> 5) & 0x3;
            
        }

        remains = sb.getSampleLength() - i;
        
        // Example: 3000 remaining bytes give 3 fragments, while 1000 give 1.
        byte[][] fragments = new byte[remains / 1436 + 1][];	// 1436 payload bytes per FU-A fragment
        i = (i < 0) ? 0 : i;
        
        // header_length bytes are left free in each fragment, followed by the indicator (nri<<5 |
        // 28). The FU header is 0x80|type on the first fragment, 0x40|type on the last and the
        // plain type in between. Example: 3000 bytes at i = 4 become chunks of 1436, 1436 and 127.
        if(fragments.length > 1) {
            i++;	// NAL header byte is carried in the FU indicator and FU header
            for(int k = 0, r = fragments.length; k < r; k++) {
                chunkLen = Math.min(sb.getSampleLength() - i, 1436);
                fragments[k] = new byte[chunkLen + header_length + 2];
                fragments[k][header_length] = (byte) ((nri << 5)| 28);
                if(k == 0) fragments[k][header_length + 1] = (byte) (0x80 | nalType);
                else fragments[k][header_length + 1] = (byte) (((k == r-1)? 2 <<5 : 0) | nalType);
                System.arraycopy(sb.getSample(), i, fragments[k], header_length+2, chunkLen);
                i += chunkLen;
            }
        } else if(!useStapA) {
            chunkLen = sb.getSampleLength() - i;
            fragments[0] = new byte[chunkLen + header_length];
            System.arraycopy(sb.getSample(), i, fragments[0], header_length, chunkLen);
        } else {
            chunkLen = sb.getSampleLength() - i;
            fragments[0] = new byte[chunkLen + header_length + 3]; // with STAP-A header and size word
            // The NRI comes from the type alone, not from nri: type 5 gives 0x58 and other types
            // give 0x38.
            fragments[0][header_length] = (byte) (( (nalType == 5 ? 2 << 5 : 1 << 5))|24);
            DSJUtils.writeShort((short) chunkLen, fragments[0], header_length + 1);
            System.arraycopy(sb.getSample(), i, fragments[0], header_length + 3, chunkLen);
        }
        
        return fragments;
    }
}
