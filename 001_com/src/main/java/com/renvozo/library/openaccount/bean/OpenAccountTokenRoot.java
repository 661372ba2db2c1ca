/*
 * Envelope for replies that carry only a meta status block.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountTokenRoot {
    private OpenAccountMeta meta;
}
