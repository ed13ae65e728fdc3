// Stand-in for the Kony runtime's JavaScript function handle: the app hands one in as a callback.
package com.konylabs.vm;

public interface Function {
    Object[] execute(Object[] args) throws Exception;
}
