package com.bbpos.core;

/** Characters the reader can show for a currency; EnumMapper maps them by name. */
public enum CurrencyCharacterInput {
	A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, SPACE, DOLLAR, EURO, POUND, YEN
}
