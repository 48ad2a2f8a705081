package com.qn.device.constant;

/** Stand-in for the QN scale SDK's user body shape constants. */
public enum UserShape {
    SHAPE_NONE, SHAPE_SLIM, SHAPE_NORMAL, SHAPE_STRONG, SHAPE_PLIM
}
