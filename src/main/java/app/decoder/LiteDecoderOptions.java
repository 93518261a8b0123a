package app.decoder;

public class LiteDecoderOptions extends CodecPolicy {

	public LiteDecoderOptions() {
		policies.put("dc", "disabled");
		policies.put("fd", "disabled");
	}

}
