/*
 * Pages Dated items by a date cutoff and a maximum count, read from the 'since' and 'limit' query
 * parameters.
 */
package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.admin.Conversions;
import com.github.tomakehurst.wiremock.admin.Paginator;
import com.github.tomakehurst.wiremock.http.Request;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import wiremock.com.google.common.base.MoreObjects;
import wiremock.com.google.common.base.Preconditions;

public class LimitAndSinceDatePaginator<T extends Dated> implements Paginator<T> {

    private final List<T> source;
    private final Integer limit;
    private final Date since;

    public LimitAndSinceDatePaginator(List<T> source, Integer limit, Date since) {
        // A negative limit throws IllegalArgumentException, and null means no limit.
        Preconditions.checkArgument(limit == null || limit >= 0, "limit must be 0 or greater");

        this.source = source;
        this.limit = limit;
        this.since = since;
    }

    public static <P extends Dated> LimitAndSinceDatePaginator<P> fromRequest(List<P> source, Request request) {
        return new LimitAndSinceDatePaginator<P>(
                source,
                Conversions.toInt(request.queryParameter("limit")),
                Conversions.toDate(request.queryParameter("since"))
        );
    }

    @Override
    public List<T> select() {
        // Keeps the items dated strictly after since, in source order, then takes the first limit
        // of them. With dates 1, 2, 3, since 1 and limit 1, the result is [2]. A null since keeps
        // every item, and a null limit uses the source size.
        return source
                .stream()
                .filter(input -> since == null || input.getDate().after(since))
                .limit(MoreObjects.firstNonNull(limit, source.size()).intValue())
                .collect(Collectors.toList());
    }

    @Override
    public int getTotal() {
        // Counts the whole source, not the filtered items.
        return source.size();
    }
}
