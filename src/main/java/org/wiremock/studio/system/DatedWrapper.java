package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.util.Date;

import org.wiremock.studio.requestlog.ServeEventSummary;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnore;

public interface DatedWrapper<T> extends Dated {

    /**
     * Accepts only ServeEvent or ServeEventSummary. Null or any other type throws
     * IllegalArgumentException.
     */
    static DatedWrapper<?> create(Object serverEvent) {
        if (serverEvent instanceof ServeEvent) {
            return new ServeEventWrapper((ServeEvent) serverEvent);
        } else if (serverEvent instanceof ServeEventSummary) {
            return new ServeEventSummaryWrapper((ServeEventSummary) serverEvent);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Subclasses the event so it serialises like the event and also exposes a date for paging.
     */
    class ServeEventWrapper
            extends ServeEvent
            implements DatedWrapper<ServeEvent> {

        /**
         * Copies every field into the superclass, so the wrapper stands alone from the passed
         * event.
         */
        public ServeEventWrapper(ServeEvent serverEvent) {
            super(serverEvent.getId(), serverEvent.getRequest(), serverEvent.getStubMapping(), serverEvent.getResponseDefinition(), serverEvent.getResponse(), serverEvent.getWasMatched(), serverEvent.getTiming());
        }

        /**
         * Kept out of the JSON so the wrapper adds no extra property.
         */
        @Override
        @JsonIgnore
        public Date getDate() {
            return getRequest().getLoggedDate();
        }
    }

    class ServeEventSummaryWrapper
            extends ServeEventSummary
            implements DatedWrapper<ServeEventSummary> {

        /**
         * Private so that instances come only from create().
         */
        private ServeEventSummaryWrapper(ServeEventSummary serveEvent) {
            super(serveEvent.getId(),
                    serveEvent.getLoggedDate(),
                    serveEvent.getRequest(),
                    serveEvent.getResponse(),
                    serveEvent.isWasMatched(),
                    serveEvent.getStubMapping(),
                    serveEvent.getTiming());
        }

        @Override
        @JsonIgnore
        public Date getDate() {
            return getLoggedDate();
        }
    }

}
