/*
 * Holds an XA transaction id (format id, global transaction id, branch qualifier) together with an
 * engine transaction id, and moves it to and from an EncodedDataStream as int words. For encoding,
 * the byte ids are turned into big-endian ints with trailing zero bytes trimmed. Decoded ints are
 * turned back into 64-byte arrays. Equality and hashing compare the three XA fields by content, so
 * two instances that differ only in bridarixTransId are equal.
 */
package com.bridarix.jdbc;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * Base Xid implementation
 */
public class NuoXid implements Xid {
    // Format identifier of this Xid
    protected int formatId;
    // The branch ID describing this part of the distributed transaction
    protected byte[] branchId;
    // The ID of the distributed transaction
    protected byte[] globalTranId;

    // Key of the global transaction through the engine
    protected long bridarixTransId;

    /**
     * Leaves the ids null and the numbers zero; decodeDataStream assigns every field.
     */
    public NuoXid() {
    };

    public NuoXid(int fid, byte[] tid, byte[] bid) {
        formatId = fid;
        globalTranId = tid;
        branchId = bid;
        bridarixTransId = 0;
    }

    public NuoXid(int fid, int[] tid, int[] bid, long transId) {
        formatId = fid;
        // Each int array becomes a 64-byte big-endian array padded with zeros.
        globalTranId = convertToByteArray(tid);
        branchId = convertToByteArray(bid);
        bridarixTransId = transId;
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public byte[] getBranchQualifier() {
        return branchId;
    }

    @Override
    public byte[] getGlobalTransactionId() {
        return globalTranId;
    }

    public int[] getTidIntArray() {
        return convertToIntArray(getGlobalTransactionId());
    }

    public int[] getBidIntArray() {
        return convertToIntArray(getBranchQualifier());
    }

    public long getBridarixTransId() {
        return bridarixTransId;
    }
    
    /**
     * Compares global id, branch qualifier and format id by content. bridarixTransId plays no part.
     */
    public Boolean equals(Xid otherXid) {
        if (!Arrays.equals(globalTranId, otherXid.getGlobalTransactionId())) {
            return false;
        }
        if (!Arrays.equals(branchId, otherXid.getBranchQualifier())) {
            return false;
        }
        return (formatId == otherXid.getFormatId());
    }

    @Override
    public boolean equals(Object other) {
        // Accepts any Xid, not only NuoXid, and compares through the Xid overload.
        return (other instanceof Xid) && equals((Xid) other);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Arrays.hashCode(globalTranId) + Arrays.hashCode(branchId)) + formatId;
    }

    private int[] convertToIntArray(byte[] bArray) {
        if(bArray.length == 0) {
            return new int[0];
        }

        int arrayLen = bArray.length;
        
        // Find out how long the array is
        int ii = arrayLen - 1;        
        while (ii > 0 && bArray[ii--] == 0);
        arrayLen = ii + 1;
        
        // Adjust the size to be a multiple of 4 (i.e. a multiple of an integer)
        ii = 4 - arrayLen % 4;
        // Padding adds 1 to 4 bytes. In the trace, length 3 becomes 4, which gives one int,
        // 0x01020304.
        arrayLen += ii;
        int[] intArray = new int[arrayLen / 4];
        // The padding may reach past the end of a short array: it reads as zeros.
        bArray = Arrays.copyOf(bArray, arrayLen);

        int i = 0;
        for (int bi = 0; bi < arrayLen; bi += 4, i++) {
           // Bytes are packed big-endian, with the first byte in the high bits; the & 0xFF stops
           // negative bytes from sign-extending.
           intArray[i] =  (bArray[3 + bi] & 0xFF) | 
                         ((bArray[2 + bi] & 0xFF) << 8) |
                         ((bArray[1 + bi] & 0xFF) << 16) | 
                         ((bArray[0 + bi] & 0xFF) << 24);
        }
        return intArray;
    }

    private byte[] convertToByteArray(int[] intArray) {
        // The buffer is always 64 bytes, room for 16 ints. ByteBuffer's default big-endian order
        // matches convertToIntArray, and unused bytes stay zero. More than 16 ints throws
        // BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(64);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(intArray);
        return byteBuffer.array();
    }

    public void encodeDataStream(EncodedDataStream dataStream) {
        int[] tid = getTidIntArray();
        int[] bid = getBidIntArray();

        int i;

        // sz counts every int written, itself included: one for sz, one for the tid count, one for
        // the formatId, plus both arrays. With one tid int and one bid int, sz is 5.
        int sz = tid.length + bid.length + 3;
        dataStream.encodeInt(sz);
        dataStream.encodeInt(tid.length);
        for (i = 0; i < tid.length; i++) {
            dataStream.encodeInt(tid[i]);
        }
        for (i = 0; i < bid.length; i++) {
            dataStream.encodeInt(bid[i]);
    }
        dataStream.encodeInt(getFormatId());
    }

    public void decodeDataStream(EncodedDataStream dataStream) throws java.sql.SQLException {
        // Decoding reads a long transaction id before the XA fields; the remaining layout mirrors
        // encodeDataStream.
        bridarixTransId = dataStream.getLong();

        int sz = dataStream.getInt();
        int tidSz = dataStream.getInt();
        int[] tid = new int[tidSz];
        // The branch length is what remains of sz after the three fixed ints and the tid ints: sz
        // 5 and tidSz 1 give 1.
        int bidSz = sz - tidSz - 3;
        int[] bid = new int[bidSz];

        int ii;
        for (ii = 0; ii < tidSz; ++ii) {
            tid[ii] = dataStream.getInt();
        }
        for (ii = 0; ii < bidSz; ++ii) {
            bid[ii] = dataStream.getInt();
        }
        // The rebuilt ids are 64-byte arrays, so getGlobalTransactionId returns the padded form.
        globalTranId = convertToByteArray(tid);
        branchId = convertToByteArray(bid);
        formatId = dataStream.getInt();
    }
}
