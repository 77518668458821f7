package pl.com.norsalix.med.utils.pesel;

/**
 * PESEL - numeryczny 11 elementowy klucz identyfikujący osoby w Polsce.
 * Struktura numeru PESEL - RRMMDDPPPPK
 * gdzie:
 * RRMMDD - zakodowana data urodzenia
 * PPPP - kolejny numer jaki uzyskał człowiek urodzony w tym samym dniu
 * K - kod kontrolny
 *
 * KM1 - sprawdzenie kodu kontrolnego
 * Wag = [ 1, 3, 7, 9, 1, 3, 7, 9, 1, 3 ]
 * Kontrola = Suma(N1*W1,N2*W2,...Nn*Wn) modulo 10
 * Kod Kontrolny = (10 - Kontrola) modulo 10
 *
 */
public class PeselValidator {
    /**
     *
     * Sprawdza poprawnosc numeru w systemie PESEL
     *
     * @param pesel
     * @return true jesli numer ma 11 cyfr i poprawny kod kontrolny, w przeciwnym razie false
     */
    public boolean validatePesel(String pesel) {
        pesel = pesel.trim();
        if (pesel.length() != 11)
            return false;
        int i=0;
        char[] cTab = new char[11];
        int[] iTab = new int[11];
        cTab = pesel.toCharArray();
        for(i=0;i<cTab.length;i++){
            if(Character.isDigit(cTab[i])) {
                iTab[i] = Integer.parseInt(Character.toString(cTab[i]));
            }
            else {
                return false;
            }
        }
        return validatePeselNum(iTab);
    }
    private boolean validatePeselNum(int[] toValidate) {

        int[] weights = new int[]{1,3,7,9};
        int weightsMethodMaxKey = weights.length;
        int i = 0; // do the "for" loop
        int control = 0;

        for (i = 0; i < (toValidate.length - 1); i++) {
            control += toValidate[i] * weights[i % weightsMethodMaxKey];
            control %= 10;
        }
        control = (10 - control) % 10;
        if (toValidate[toValidate.length-1] == control)
            return true;
        else
            return false;
    }
}
