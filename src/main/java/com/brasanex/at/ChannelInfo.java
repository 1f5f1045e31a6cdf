/*
 * Plain record of a channel's name, size, record count and suspend state.
 */
package com.brasanex.at;

public class ChannelInfo
{
    public int vmid;
    public int version;
    public int release;
    
    public String name;
    public int size;
    public int nlife;
    public boolean suspended;
}
