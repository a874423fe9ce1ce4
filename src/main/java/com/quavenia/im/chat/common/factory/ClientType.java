/*
 * The two kinds of client the factory package tells apart: the end-user app and the agent app.
 */
package com.quavenia.im.chat.common.factory;

enum ClientType {
    /** 用户端 **/
    IM_USER,
    /** 座席端 **/
    IM_AGENT;
}
