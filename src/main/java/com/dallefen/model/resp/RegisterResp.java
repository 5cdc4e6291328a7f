package com.dallefen.model.resp;

/**
 * 注册成功后返回的用户token，与登录结果相同
 */
public class RegisterResp extends LoginResp {
}
