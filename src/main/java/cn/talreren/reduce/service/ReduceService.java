/*
 * Contract for running a reduce against a request, reporting the outcome as a boolean or as a
 * ReduceException.
 */
package cn.talreren.reduce.service;

import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.exception.ReduceException;

public interface ReduceService {

    public boolean execute(Reduce reduce, ReduceRequest request) throws ReduceException;

}
