/*
 * Adapts serve events and serve event summaries to Dated so both can go through date-based paging.
 * create checks the runtime type and returns a subclass of the matching type, built from the
 * input's fields, whose date is the logged request date. getDate is hidden from JSON, so a wrapped
 * object serialises like an unwrapped one.
 */
package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.util.Date;

import org.wiremock.studio.requestlog.ServeEventSummary;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnore;

public interface DatedWrapper<T> extends Dated {

    static DatedWrapper<?> create(Object serveEvent) {
        if (serveEvent instanceof ServeEvent) {
            return new ServeEventWrapper((ServeEvent) serveEvent);
        } else if (serveEvent instanceof ServeEventSummary) {
            return new ServeEventSummaryWrapper((ServeEventSummary) serveEvent);
        } else {
            // A null argument or any other type ends here, with no message.
            throw new IllegalArgumentException();
        }
    }

    class ServeEventWrapper
            extends ServeEvent
            implements DatedWrapper<ServeEvent> {

        public ServeEventWrapper(ServeEvent serveEvent) {
            super(serveEvent.getId(), serveEvent.getRequest(), serveEvent.getStubMapping(), serveEvent.getResponseDefinition(), serveEvent.getResponse(), serveEvent.getWasMatched(), serveEvent.getTiming());
        }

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
         * Private, so summaries are wrapped only through create.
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
