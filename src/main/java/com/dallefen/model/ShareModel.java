package com.dallefen.model;

/**
 * 网页传入的分享地址
 */
public class ShareModel extends Url {
}
