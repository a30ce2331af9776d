package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): a command for a cooler, from the server or the hub,
 * and its outcome once run.
 */
public class SqLiteDeviceCommand extends SqLiteBaseModel<SqLiteDeviceCommand> {
    private int SmartDeviceCommandId;
    private int SmartDeviceTypeCommandId;
    private boolean IsSuccess;
    private String Result;
    private long ExecutedAt;
    private String MacAddress;
    private int ModifiedByUserId;
    private byte[] CommandBytes;

    public int getSmartDeviceCommandId() { return SmartDeviceCommandId; }
    public void setSmartDeviceCommandId(int value) { SmartDeviceCommandId = value; }
    public int getSmartDeviceTypeCommandId() { return SmartDeviceTypeCommandId; }
    public void setSmartDeviceTypeCommandId(int value) { SmartDeviceTypeCommandId = value; }
    public boolean getIsSuccess() { return IsSuccess; }
    public void setIsSuccess(boolean value) { IsSuccess = value; }
    public String getResult() { return Result; }
    public void setResult(String value) { Result = value; }
    public long getExecutedAt() { return ExecutedAt; }
    public void setExecutedAt(long value) { ExecutedAt = value; }
    public String getMacAddress() { return MacAddress; }
    public void setMacAddress(String value) { MacAddress = value; }
    public int getModifiedByUserId() { return ModifiedByUserId; }
    public void setModifiedByUserId(int value) { ModifiedByUserId = value; }
    public byte[] getCommandBytes() { return CommandBytes; }
    public void setCommandBytes(byte[] value) { CommandBytes = value; }

    /** The command bytes as hex. */
    public String getValue() {
        if (CommandBytes == null) return null;
        StringBuilder hex = new StringBuilder();
        for (byte b : CommandBytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
