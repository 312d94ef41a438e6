package com.tencent.android.tpush;

import java.io.Serializable;

/** Stand-in for the XG push SDK's XGPushRegisterResult. */
public class XGPushRegisterResult implements Serializable {
    private final long accessId;
    private final String account;
    private final String deviceId;
    private final String ticket;
    private final String token;
    private final int ticketType;

    XGPushRegisterResult(long accessId, String account, String deviceId, String ticket, String token, int ticketType) {
        this.accessId = accessId;
        this.account = account;
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.token = token;
        this.ticketType = ticketType;
    }

    public long getAccessId() {
        return accessId;
    }

    public String getAccount() {
        return account;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTicket() {
        return ticket;
    }

    public String getToken() {
        return token;
    }

    public int getTicketType() {
        return ticketType;
    }
}
