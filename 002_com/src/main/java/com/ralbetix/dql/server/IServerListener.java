/*
 * Declares two server listener callbacks, stopServer and closeServer, both taking no arguments.
 */
package com.ralbetix.dql.server;

/**
 * 
 * 服务接口
 */
public interface IServerListener {

	void stopServer();

	void closeServer();

}
