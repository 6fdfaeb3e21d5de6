/*
 * Holds a fixed list of public DNS server addresses with one entry.
 */
package com.galtelio.edu.zxapp.dns;

public class DnsServers {
    public static final String[] servers = {
            "114.114.114.114"  //公共DNS 114.114.114.114
    };
}
