/*
 * Holds a virtual code with its register and login limits, all as strings.
 */
package com.velvonex.core.common.bean;

public class CheatEntity {
    public String virtualCode;
    public String registerTimes;
    public String loginTimes;
}
