package com.renvalor.framework.entity;

/**
 * Authentication of an API caller, handed to the API servlets; the regression APIs read none of it.
 */
public class AuthData {
}
