package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Stands in for the probe-to-central communication framework (host program): the message sent to the central server.
 */
public class DataObject {

    private Object objectData;
    private int operationType;

    public void setObjectData(Object objectData) {
        this.objectData = objectData;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    @Override
    public String toString() {
        return "DataObject [operationType=" + operationType + ", objectData=" + objectData + "]";
    }
}
