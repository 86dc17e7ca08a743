/*
 * Binds one MediaUri-annotated method to its path template and to the readers that turn URI
 * segments into call arguments. fromMethod reads the annotation and splits the template on "/" to
 * find the wildcard segments. apply extracts those segments from a concrete URI and invokes the
 * method reflectively. Wildcards are located by their distance from the end of the path, not from
 * its start.
 */
package com.calravel.pra.player.service.dispatcher;

import android.net.Uri;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Sx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

class ServiceMethod {

    final String uriPathTemplate;

    final Method method;

    private final Wildcard[] wildcards;

    ServiceMethod(String uriPathTemplate, Method method, Wildcard[] wildcards) {
        this.uriPathTemplate = uriPathTemplate;
        this.method = method;
        this.wildcards = wildcards;
    }

    Object apply(Object object, Uri uri) throws InvocationTargetException, IllegalAccessException {
        List<String> uriSegments = uri.getPathSegments();
        int uriSegmentCount = uriSegments.size();
        int wildcardCount = wildcards.length;
        Object[] values = new Object[wildcardCount];
        for (int i = 0; i < wildcardCount; i++) {
            int position = uriSegmentCount - wildcards[i].positionFromEnd;
            String uriSegment = uriSegments.get(position);
            values[i] = wildcards[i].typeAdapter.apply(uriSegment);
        }
        return method.invoke(object, values);
    }

    static Optional<ServiceMethod> fromMethod(Method method) {
        MediaUri uri = method.getAnnotation(MediaUri.class);
        if (uri == null) {return Optional.empty();}
        String uriPathTemplate = uri.value();
        Wildcard[] wildcards = getWildcards(uriPathTemplate);
        return Optional.of(new ServiceMethod(uriPathTemplate, method, wildcards));
    }

    private static Wildcard[] getWildcards(String template) {
        String[] uriTemplates = template.split("/");
        return Stream.of(uriTemplates)
                .map(ServiceMethod::readerForWildcarded)
                .indexed(uriTemplates.length, -1)
                .custom(Sx.yieldForIntPair(Wildcard::new))
                .toArray(Wildcard[]::new);
    }

    private static Optional<Function<String, ?>> readerForWildcarded(String str) {
        switch (str) {
            case "*": {return Optional.ofNullable(Function.identity());}//string valued
            case "#": {return Optional.ofNullable(LangUtils::parseInteger);}//integers
            default: {return Optional.empty();}//have no wildcard in it
        }
    }

    /**
     * One argument slot: positionFromEnd 1 means the last path segment, and typeAdapter converts
     * the raw segment text.
     */
    private static class Wildcard {

        final int positionFromEnd;
        final Function<String, ?> typeAdapter;

        Wildcard(int positionFromEnd, Function<String, ?> typeAdapter) {
            this.positionFromEnd = positionFromEnd;
            this.typeAdapter = typeAdapter;
        }
    }

}
