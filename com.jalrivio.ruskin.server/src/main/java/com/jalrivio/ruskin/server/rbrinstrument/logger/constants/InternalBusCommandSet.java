/*
 * Lists the one-byte command codes used on the internal bus. They come in two blocks, 0x00 to 0x0A
 * and 0x40 to 0x53, plus the HEADER byte 0x7E.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

public enum InternalBusCommandSet
{
	CMND_RESET	  ((byte) 0x00), // 0
	CMND_SEND_INFO((byte) 0x01), // 1
	CMND_SMPL_HOLD((byte) 0x02), // 2
	CMND_SEND_DATA((byte) 0x03), // 3
	CMND_SEND_EPRM((byte) 0x04), // 4
	CMND_SHUT_DOWN((byte) 0x05), // 5
	CMND_SEND_STS ((byte) 0x06), // 6
	CMND_WAKE_ENBL((byte) 0x07), // 7
	CMND_VRSN_HIST((byte) 0x08), // 8
	CMND_SMPL_SEND((byte) 0x09), // 9
	CMND_XTND_CAPS((byte) 0x0A), // 10
	              
	CMND_LOAD_ADDR((byte) 0x40), // 64
	CMND_EPRM_INDX((byte) 0x41), // 65
	CMND_LOAD_EPRM((byte) 0x42), // 66
	CMND_RJCT_FREQ((byte) 0x43), // 67
	CMND_CHAN_PWR((byte) 0x44),  // 68
	CMND_CHAN_COM((byte) 0x45),  // 69
    CMND_SLEEP_FOR((byte) 0x46), // 70
    CMND_BURST_LEN((byte) 0x47), // 71
    CMND_WINDOW_LO((byte) 0x48), // 72
    CMND_WINDOW_HI((byte) 0x49), // 73
    CMND_WNDW_MODE((byte) 0x4A), // 74
    CMND_SMPL_RATE((byte) 0x4B), // 75
    CMND_EPRM_MODE((byte) 0x4C), // 76
    CMND_RNGE_CTRL((byte) 0x4D), // 77
    CMND_SAVE_INIT((byte) 0x4E), // 78
    CMND_SAVE_DATA((byte) 0x4F), // 79
    CMND_MEM_INFO ((byte) 0x50), // 80
    CMND_READ_INIT((byte) 0x51), // 81
    CMND_READ_DATA((byte) 0x52), // 82
    CMND_ACK	  ((byte) 0x53), // 83
                  
	/**
	 * 0x7E lies outside both command blocks, so it cannot be mistaken for any command code listed
	 * here.
	 */
	HEADER		  ((byte) 0x7E); // 126
	
	/**
	 * The field is public and not final, so code can change a command's byte for every user at run
	 * time.
	 */
	public byte byteVal;
	
	InternalBusCommandSet(final byte byteVal)
	{
		this.byteVal = byteVal;
	}
}
