package com.syrerix.rtc.net;

/** Marker interface. */
public interface Tagged {}
