/*
 * Status reply that also carries one exposed top-book date string.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;

public class AddRemoveTopFilmResponse extends StatusResponse {
    @Expose
    String topBookDate;

    public String getTopBookDate() {
        return topBookDate;
    }
}
