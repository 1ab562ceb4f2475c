package com.ixriza.sdk.social.gamesupport.lottery;

import com.ixriza.sdk.social.web.SocialJsInterface;

/**
 * 彩票游戏页面的 JS 接口：与社区页面相同的 social 接口
 */
public class LotteryJsInterface extends SocialJsInterface {
}
