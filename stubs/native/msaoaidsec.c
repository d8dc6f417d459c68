/* Stand-in for the MSA OAID SDK's native library libmsaoaidsec: DHPlatform2oaid loads it; it holds nothing. */
