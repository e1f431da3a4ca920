/*
 * Growable byte list for device data: bytes go in through the constructors and add methods, and
 * come back out as text via bytesToHexDirect, as strings, as a CRC-16 or as little-endian unsigned
 * numbers read from the start. concat and head build new blocks, while the add methods change this
 * one.
 */
package app.device

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteBlock{
    internal var data: MutableList<Byte> = mutableListOf()
    constructor(){}
    constructor(length: Int): this(){
       data = ByteArray(length).toMutableList()
    }
    constructor(bytes: List<Byte>): this(){
       data.addAll(bytes)
    }
    fun addByte(value: Byte){
        data.add(value)
    }
    fun addBytes(bytes:List<Byte>){
        data.addAll(bytes)
    }
    fun addBlock(block: ByteBlock){
        data.addAll(block.data)
    }
    // CRC-16 with polynomial 0x1021, most significant bit first
    fun crc16(initial:UShort= 0x1D0Fu,mask:UShort=0xFFFFu):UShort{
        // Each byte is xored into the high half, and toUShort drops the sign extension from toInt;
        // eight shift-and-xor steps follow, and an empty block returns initial masked, 0x1D0F by
        // default.
        var crc=initial
        for(number in data){
            crc=(crc xor ((number.toInt() shl 8).toUShort()))
            for(i in 0..7){
                val d=crc and 0x8000u.toUShort()
                crc=(crc.toInt() shl 1).toUShort()
                if(d!=0.toUShort()){
                    crc=(crc xor 0x1021u.toUShort())
                }
            }
        }
        return (crc and mask)
    }
    private fun toLittleEndianBuffer(): ByteBuffer {
        val buffer = ByteBuffer.wrap(getBytes().toByteArray())
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        return buffer
    }
    fun getBytes():List<Byte> = data
    fun size():Int{
        return data.size
    }
    fun asText():String{
        return bytesToHexDirect(data.toByteArray())
    }
    fun concat(add:ByteBlock):ByteBlock{
        val list= mutableListOf<Byte>()
        list.addAll(data)
        list.addAll(add.data)
        return ByteBlock(list)
    }
    fun head(count: Int):ByteBlock{
        // subList throws if count exceeds size; the constructor copies this view, so the new block
        // is independent.
        val list=data.subList(0,count)
        return ByteBlock(list)
    }
    fun asString(encoding: TextEncoding?=null): String?{
        // Empty blocks give null; both encodings decode with the default charset.
        if(getBytes().isEmpty()) return null
        return encoding?.let {
            when(it){
                TextEncoding.Ascii -> String(getBytes().toByteArray())
                TextEncoding.UTF8 -> String(getBytes().toByteArray())
            }
        } ?: run {
            // Without an encoding, decode up to the first zero byte
            val index= getBytes().indexOf(0)
            // Null when no zero byte exists; the zero is excluded.
            if(index==-1) null
            else getBytes().subList(0, index).let {
                String(it.toByteArray())
            }
        }
    }
    fun readByte(): UByte {
        // Each read wraps a fresh copy at offset 0, so bytes 01 02 give readShort 0x0201; too few
        // bytes throw IndexOutOfBoundsException.
        val buffer = toLittleEndianBuffer()
        return buffer.get(0).toUByte()
    }
    fun readInt(): UInt {
        val buffer = toLittleEndianBuffer()
        return buffer.getInt(0).toUInt()
    }
    fun readLong(): ULong {
        val buffer = toLittleEndianBuffer()
        return buffer.getLong(0).toULong()
    }
    fun readShort(): UShort {
        val buffer = toLittleEndianBuffer()
        return buffer.getShort(0).toUShort()
    }
}
