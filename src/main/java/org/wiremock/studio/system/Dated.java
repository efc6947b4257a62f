/*
 * Implemented by items that expose a single date, which LimitAndSinceDatePaginator filters on.
 */
package org.wiremock.studio.system;

import java.util.Date;

public interface Dated {
    Date getDate();
}
