package com.bbpos.core;

import com.bbpos.wisepad.WisePadController.CurrencyCharacter;

/** Maps the SDK's enums to the WisePad's, constant by constant name. */
final class EnumMapper {

	private EnumMapper() {
	}

	/** Null stays null. */
	static CurrencyCharacter[] convertCurrencyCharacters(CurrencyCharacterInput[] inputs) {
		if (inputs == null) {
			return null;
		}
		CurrencyCharacter[] characters = new CurrencyCharacter[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			characters[i] = CurrencyCharacter.valueOf(inputs[i].name());
		}
		return characters;
	}
}
