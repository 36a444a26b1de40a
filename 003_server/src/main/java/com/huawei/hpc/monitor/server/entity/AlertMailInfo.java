/*
 * Carries one alert mail's database address, subject, content, separator, status and start/end
 * times, with Lombok accessors; the hand-written equals and hashCode take the place of Lombok's
 * and leave both timestamps out, so alerts differing only in timing compare equal and hash alike.
 */
package com.huawei.hpc.monitor.server.entity;

import java.util.Date;

import lombok.Data;

@Data
public class AlertMailInfo {
    private String dbIpAndPort;
    private String alertSubject;
    private String alertContent;
    /**
     * Starts as an empty string instead of null, so on a fresh instance equals takes the non-null
     * branch for this field.
     */
    private String alertContentSeperator = "";
    private String status;
    private Date startsAt;
    private Date endsAt;

    /**
     * Checks content, separator, subject, address and status in turn, treating two nulls as equal
     * and returning false at the first mismatch; startsAt and endsAt never affect the result.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        AlertMailInfo other = (AlertMailInfo)obj;
        if (alertContent == null) {
            if (other.alertContent != null) {
                return false;
            }
        } else if (!alertContent.equals(other.alertContent)) {
            return false;
        }
        
        if (alertContentSeperator == null) {
            if (other.alertContentSeperator != null) {
                return false;
            }
        } else if (!alertContentSeperator.equals(other.alertContentSeperator)) {
            return false;
        }
        
        if (alertSubject == null) {
            if (other.alertSubject != null) {
                return false;
            }
        } else if (!alertSubject.equals(other.alertSubject)) {
            return false;
        }
        
        if (dbIpAndPort == null) {
            if (other.dbIpAndPort != null) {
                return false;
            }
        } else if (!dbIpAndPort.equals(other.dbIpAndPort)) {
            return false;
        }
        
        if (status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!status.equals(other.status)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Combines the same five fields as equals in the usual multiply-by-31 chain, a null field
     * adding 0, so objects that are equal always get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((alertContent == null) ? 0 : alertContent.hashCode());
        result = prime * result + ((alertContentSeperator == null) ? 0 : alertContentSeperator.hashCode());
        result = prime * result + ((alertSubject == null) ? 0 : alertSubject.hashCode());
        result = prime * result + ((dbIpAndPort == null) ? 0 : dbIpAndPort.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        return result;
    }

}
