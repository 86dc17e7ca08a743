// Stand-in for the maker's station API client.
package com.calravel.rbm.api;

import com.calravel.rbm.data.Program;

import java.util.Collections;
import java.util.List;

public class OnDemandOverview {

    private final List<Program> programs;

    OnDemandOverview(List<Program> programs) {
        this.programs = Collections.unmodifiableList(programs);
    }

    public List<Program> programs() {
        return programs;
    }
}
