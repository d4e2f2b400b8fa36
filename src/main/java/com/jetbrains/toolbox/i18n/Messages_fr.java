package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {
  private static final Object[] table;
  private static final String[] strings;

  static {
        int i = 0;
    String[] decoded_strings_array = new String[730];

        /* block 1 */
    {
      String s_datas = "";

      int key = 74;

      int len = s_datas.length();

      int pos = -1;
      char dummy_var = '5', size = dummy_var;

      while(true){
                String encoded_string = s_datas.substring(pos = pos + 1, pos + size);
        char[] encoded_string_chars = decodeChars(encoded_string);

        String string = decryptString(key, encoded_string_chars);
                decoded_strings_array[i++] = string;

        if((pos = pos + size) >= len){
          break;
        }
        size = s_datas.charAt(pos);
      }
    }
    /* block 2: the remaining strings use another key */
    {
      String s_datas = "";

      int key = 78;

      int len = s_datas.length();

      int pos = -1;
      char size = '\u0007';

      while(true){
                String encoded_string = s_datas.substring(pos = pos + 1, pos + size);
        char[] encoded_string_chars = decodeChars(encoded_string);

        String string = decryptString(key, encoded_string_chars);
                decoded_strings_array[i++] = string;

        if((pos = pos + size) >= len){
          break;
        }
        size = s_datas.charAt(pos);
      }
    }
    String[] strings_array = strings = decoded_strings_array;
    Object[] table_array = new Object[1378]; 
    table_array[0] = "";
    table_array[1] = strings_array[599];
    table_array[2] = strings_array[457];
    table_array[3] = strings_array[480];
    table_array[4] = strings_array[58];
    table_array[5] = strings_array[173];
    table_array[6] = strings_array[52];
    table_array[7] = strings_array[167];
    table_array[10] = strings_array[206];
    table_array[11] = strings_array[305];
    table_array[16] = strings_array[152];
    table_array[17] = strings_array[279];
    table_array[18] = strings_array[670];
    table_array[19] = strings_array[488];
    table_array[22] = strings_array[698];
    table_array[23] = strings_array[283];
    table_array[28] = strings_array[268];
    table_array[29] = strings_array[327];
    table_array[32] = strings_array[339];
    table_array[33] = strings_array[43];
    table_array[36] = strings_array[530];
    table_array[37] = strings_array[334];
    table_array[42] = strings_array[320];
    table_array[43] = strings_array[265];
    table_array[46] = strings_array[385];
    table_array[47] = strings_array[219];
    table_array[48] = strings_array[575];
    table_array[49] = strings_array[194];
    table_array[50] = strings_array[178];
    table_array[51] = strings_array[61];
    table_array[62] = strings_array[528];
    table_array[63] = strings_array[559];
    table_array[68] = strings_array[369];
    table_array[69] = strings_array[570];
    table_array[70] = strings_array[349];
    table_array[71] = strings_array[260];
    table_array[72] = strings_array[249];
    table_array[73] = strings_array[258];
    table_array[74] = strings_array[125];
    table_array[75] = strings_array[69];
    table_array[82] = strings_array[708];
    table_array[83] = strings_array[430];
    table_array[84] = strings_array[209];
    table_array[85] = strings_array[693];
    table_array[86] = strings_array[719];
    {
      String[] strings = {strings_array[524], strings_array[682]};
      table_array[87] = strings;
    }
    table_array[94] = strings_array[540];
    table_array[95] = strings_array[55];
    table_array[96] = strings_array[234];
    table_array[97] = strings_array[447];
    table_array[98] = strings_array[671];
    table_array[99] = strings_array[459];
    table_array[100] = strings_array[444];
    table_array[101] = strings_array[208];
    table_array[108] = strings_array[27];
    table_array[109] = strings_array[586];
    table_array[116] = strings_array[78];
    table_array[117] = strings_array[633];
    table_array[120] = strings_array[590];
    table_array[121] = strings_array[134];
    table_array[128] = strings_array[41];
    table_array[129] = strings_array[715];
    table_array[132] = strings_array[4];
    table_array[133] = strings_array[546];
    table_array[136] = strings_array[713];
    table_array[137] = strings_array[321];
    table_array[142] = strings_array[215];
    table_array[143] = strings_array[650];
    table_array[148] = strings_array[485];
    table_array[149] = strings_array[284];
    table_array[150] = strings_array[479];
    table_array[151] = strings_array[628];
    table_array[158] = strings_array[455];
    table_array[159] = strings_array[558];
    table_array[164] = strings_array[329];
    table_array[165] = strings_array[463];
    table_array[166] = strings_array[364];
    table_array[167] = strings_array[307];
    table_array[168] = strings_array[33];
    table_array[169] = strings_array[187];
    table_array[170] = strings_array[139];
    table_array[171] = strings_array[707];
    table_array[172] = strings_array[437];
    table_array[173] = strings_array[396];
    table_array[174] = strings_array[130];
    table_array[175] = strings_array[59];
    table_array[176] = strings_array[499];
    table_array[177] = strings_array[477];
    table_array[178] = strings_array[424];
    {
      String[] strings = {strings_array[423], strings_array[202]};
      table_array[179] = strings;
    }
    table_array[180] = strings_array[478];
    table_array[181] = strings_array[434];
    table_array[182] = strings_array[201];
    table_array[183] = strings_array[13];
    table_array[184] = strings_array[516];
    table_array[185] = strings_array[76];
    table_array[194] = strings_array[431];
    table_array[195] = strings_array[23];
    table_array[196] = strings_array[716];
    table_array[197] = strings_array[647];
    table_array[198] = strings_array[539];
    table_array[199] = strings_array[210];
    table_array[202] = strings_array[227];
    table_array[203] = strings_array[392];
    table_array[204] = strings_array[616];
    table_array[205] = strings_array[123];
    table_array[208] = strings_array[159];
    table_array[209] = strings_array[344];
    table_array[210] = strings_array[353];
    table_array[211] = strings_array[257];
    table_array[212] = strings_array[512];
    table_array[213] = strings_array[606];
    table_array[214] = strings_array[660];
    table_array[215] = strings_array[685];
    table_array[216] = strings_array[401];
    table_array[217] = strings_array[90];
    table_array[220] = strings_array[77];
    table_array[221] = strings_array[96];
    table_array[222] = strings_array[281];
    table_array[223] = strings_array[38];
    table_array[224] = strings_array[304];
    table_array[225] = strings_array[672];
    table_array[230] = strings_array[11];
    table_array[231] = strings_array[291];
    table_array[232] = strings_array[318];
    table_array[233] = strings_array[384];
    table_array[236] = strings_array[656];
    table_array[237] = strings_array[308];
    table_array[244] = strings_array[699];
    table_array[245] = strings_array[653];
    table_array[246] = strings_array[170];
    table_array[247] = strings_array[471];
    table_array[248] = strings_array[644];
    table_array[249] = strings_array[235];
    table_array[250] = strings_array[468];
    table_array[251] = strings_array[411];
    table_array[252] = strings_array[701];
    table_array[253] = strings_array[63];
    table_array[254] = strings_array[207];
    table_array[255] = strings_array[345];
    table_array[258] = strings_array[136];
    table_array[259] = strings_array[282];
    table_array[262] = strings_array[36];
    table_array[263] = strings_array[669];
    table_array[264] = strings_array[710];
    table_array[265] = strings_array[491];
    table_array[266] = strings_array[624];
    table_array[267] = strings_array[602];
    table_array[268] = strings_array[655];
    table_array[269] = strings_array[81];
    table_array[272] = strings_array[360];
    table_array[273] = strings_array[395];
    table_array[274] = strings_array[62];
    table_array[275] = strings_array[460];
    table_array[278] = strings_array[91];
    table_array[279] = strings_array[577];
    table_array[280] = strings_array[517];
    table_array[281] = strings_array[24];
    table_array[286] = strings_array[495];
    table_array[287] = strings_array[303];
    table_array[288] = strings_array[46];
    table_array[289] = strings_array[592];
    table_array[296] = strings_array[82];
    table_array[297] = strings_array[336];
    table_array[298] = strings_array[617];
    table_array[299] = strings_array[88];
    table_array[300] = strings_array[2];
    table_array[301] = strings_array[67];
    table_array[302] = strings_array[393];
    table_array[303] = strings_array[462];
    table_array[304] = strings_array[620];
    table_array[305] = strings_array[10];
    table_array[318] = strings_array[625];
    table_array[319] = strings_array[554];
    table_array[320] = strings_array[102];
    table_array[321] = strings_array[397];
    table_array[328] = strings_array[410];
    table_array[329] = strings_array[60];
    table_array[332] = strings_array[340];
    table_array[333] = strings_array[506];
    table_array[336] = strings_array[200];
    table_array[337] = strings_array[676];
    table_array[340] = strings_array[302];
    table_array[341] = strings_array[712];
    table_array[342] = strings_array[183];
    table_array[343] = strings_array[238];
    table_array[350] = strings_array[7];
    table_array[351] = strings_array[0];
    table_array[352] = strings_array[115];
    table_array[353] = strings_array[580];
    table_array[354] = strings_array[45];
    table_array[355] = strings_array[337];
    table_array[358] = strings_array[643];
    table_array[359] = strings_array[298];
    table_array[362] = strings_array[31];
    table_array[363] = strings_array[127];
    table_array[364] = strings_array[426];
    table_array[365] = strings_array[551];
    table_array[366] = strings_array[651];
    table_array[367] = strings_array[552];
    table_array[368] = strings_array[335];
    table_array[369] = strings_array[483];
    table_array[374] = strings_array[688];
    table_array[375] = strings_array[105];
    table_array[380] = strings_array[153];
    table_array[381] = strings_array[112];
    table_array[384] = strings_array[635];
    table_array[385] = strings_array[56];
    table_array[386] = strings_array[417];
    table_array[387] = strings_array[603];
    table_array[392] = strings_array[522];
    table_array[393] = strings_array[276];
    table_array[398] = strings_array[662];
    {
      String[] strings = {strings_array[104], strings_array[394]};
      table_array[399] = strings;
    }
    table_array[402] = strings_array[378];
    table_array[403] = strings_array[605];
    table_array[404] = strings_array[263];
    table_array[405] = strings_array[724];
    table_array[408] = strings_array[251];
    table_array[409] = strings_array[99];
    table_array[412] = strings_array[198];
    table_array[413] = strings_array[402];
    table_array[418] = strings_array[677];
    table_array[419] = strings_array[239];
    table_array[424] = strings_array[309];
    table_array[425] = strings_array[678];
    table_array[430] = strings_array[15];
    {
      String[] strings = {strings_array[535], strings_array[232]};
      table_array[431] = strings;
    }
    table_array[432] = strings_array[657];
    table_array[433] = strings_array[497];
    table_array[434] = strings_array[203];
    table_array[435] = strings_array[148];
    table_array[436] = strings_array[331];
    table_array[437] = strings_array[597];
    table_array[440] = strings_array[375];
    table_array[441] = strings_array[289];
    table_array[442] = strings_array[264];
    table_array[443] = strings_array[277];
    table_array[444] = strings_array[156];
    table_array[445] = strings_array[668];
    table_array[446] = strings_array[694];
    table_array[447] = strings_array[368];
    table_array[448] = strings_array[630];
    table_array[449] = strings_array[171];
    table_array[452] = strings_array[184];
    table_array[453] = strings_array[690];
    table_array[454] = strings_array[428];
    table_array[455] = strings_array[124];
    table_array[458] = strings_array[64];
    table_array[459] = strings_array[449];
    table_array[462] = strings_array[243];
    table_array[463] = strings_array[195];
    table_array[464] = strings_array[313];
    table_array[465] = strings_array[106];
    table_array[470] = strings_array[579];
    table_array[471] = strings_array[79];
    table_array[474] = strings_array[663];
    table_array[475] = strings_array[584];
    table_array[480] = strings_array[342];
    table_array[481] = strings_array[622];
    table_array[482] = strings_array[537];
    table_array[483] = strings_array[581];
    table_array[484] = strings_array[717];
    table_array[485] = strings_array[196];
    table_array[486] = strings_array[252];
    table_array[487] = strings_array[137];
    table_array[488] = strings_array[8];
    table_array[489] = strings_array[370];
    table_array[490] = strings_array[306];
    table_array[491] = strings_array[92];
    table_array[492] = strings_array[244];
    table_array[493] = strings_array[412];
    table_array[494] = strings_array[600];
    table_array[495] = strings_array[192];
    table_array[498] = strings_array[9];
    table_array[499] = strings_array[631];
    table_array[500] = strings_array[199];
    table_array[501] = strings_array[205];
    table_array[504] = strings_array[591];
    table_array[505] = strings_array[358];
    table_array[506] = strings_array[720];
    table_array[507] = strings_array[47];
    table_array[510] = strings_array[703];
    table_array[511] = strings_array[567];
    table_array[512] = strings_array[151];
    table_array[513] = strings_array[641];
    table_array[514] = strings_array[680];
    table_array[515] = strings_array[376];
    table_array[516] = strings_array[534];
    table_array[517] = strings_array[406];
    table_array[518] = strings_array[132];
    table_array[519] = strings_array[30];
    table_array[522] = strings_array[466];
    table_array[523] = strings_array[145];
    table_array[526] = strings_array[490];
    table_array[527] = strings_array[160];
    table_array[528] = strings_array[53];
    table_array[529] = strings_array[587];
    table_array[530] = strings_array[73];
    table_array[531] = strings_array[179];
    table_array[532] = strings_array[142];
    table_array[533] = strings_array[470];
    table_array[534] = strings_array[494];
    table_array[535] = strings_array[44];
    table_array[540] = strings_array[727];
    table_array[541] = strings_array[161];
    table_array[542] = strings_array[679];
    table_array[543] = strings_array[12];
    table_array[544] = strings_array[310];
    table_array[545] = strings_array[377];
    table_array[548] = strings_array[100];
    table_array[549] = strings_array[432];
    table_array[550] = strings_array[515];
    table_array[551] = strings_array[464];
    table_array[552] = strings_array[295];
    table_array[553] = strings_array[714];
    table_array[554] = strings_array[510];
    table_array[555] = strings_array[174];
    table_array[558] = strings_array[560];
    table_array[559] = strings_array[226];
    table_array[566] = strings_array[261];
    table_array[567] = strings_array[322];
    table_array[568] = strings_array[332];
    table_array[569] = strings_array[627];
    table_array[572] = strings_array[111];
    table_array[573] = strings_array[233];
    table_array[574] = strings_array[175];
    table_array[575] = strings_array[612];
    table_array[580] = strings_array[248];
    table_array[581] = strings_array[245];
    table_array[584] = strings_array[381];
    table_array[585] = strings_array[168];
    table_array[590] = strings_array[564];
    table_array[591] = strings_array[438];
    table_array[598] = strings_array[508];
    table_array[599] = strings_array[646];
    table_array[602] = strings_array[229];
    table_array[603] = strings_array[637];
    table_array[604] = strings_array[143];
    table_array[605] = strings_array[604];
    table_array[606] = strings_array[21];
    table_array[607] = strings_array[472];
    table_array[614] = strings_array[448];
    table_array[615] = strings_array[503];
    table_array[616] = strings_array[674];
    table_array[617] = strings_array[48];
    table_array[618] = strings_array[475];
    table_array[619] = strings_array[144];
    table_array[622] = strings_array[16];
    table_array[623] = strings_array[500];
    table_array[624] = strings_array[361];
    table_array[625] = strings_array[429];
    table_array[626] = strings_array[256];
    table_array[627] = strings_array[389];
    table_array[630] = strings_array[696];
    table_array[631] = strings_array[113];
    table_array[632] = strings_array[316];
    table_array[633] = strings_array[311];
    table_array[636] = strings_array[315];
    table_array[637] = strings_array[565];
    table_array[638] = strings_array[299];
    table_array[639] = strings_array[220];
    table_array[642] = strings_array[109];
    table_array[643] = strings_array[723];
    table_array[650] = strings_array[312];
    table_array[651] = strings_array[649];
    table_array[652] = strings_array[621];
    table_array[653] = strings_array[154];
    table_array[656] = strings_array[661];
    table_array[657] = strings_array[407];
    table_array[662] = strings_array[221];
    table_array[663] = strings_array[526];
    table_array[664] = strings_array[514];
    table_array[665] = strings_array[704];
    table_array[666] = strings_array[451];
    table_array[667] = strings_array[319];
    table_array[672] = strings_array[247];
    table_array[673] = strings_array[513];
    table_array[674] = strings_array[228];
    table_array[675] = strings_array[667];
    table_array[678] = strings_array[529];
    table_array[679] = strings_array[273];
    table_array[686] = strings_array[117];
    table_array[687] = strings_array[317];
    table_array[688] = strings_array[146];
    table_array[689] = strings_array[450];
    table_array[700] = strings_array[343];
    {
      String[] strings = {strings_array[325], strings_array[269]};
      table_array[701] = strings;
    }
    table_array[702] = strings_array[652];
    table_array[703] = strings_array[452];
    table_array[704] = strings_array[50];
    table_array[705] = strings_array[301];
    table_array[718] = strings_array[70];
    table_array[719] = strings_array[157];
    table_array[728] = strings_array[379];
    table_array[729] = strings_array[436];
    table_array[732] = strings_array[548];
    table_array[733] = strings_array[138];
    table_array[734] = strings_array[665];
    table_array[735] = strings_array[25];
    table_array[736] = strings_array[718];
    table_array[737] = strings_array[217];
    table_array[742] = strings_array[702];
    table_array[743] = strings_array[659];
    table_array[744] = strings_array[354];
    table_array[745] = strings_array[648];
    table_array[748] = strings_array[566];
    table_array[749] = strings_array[390];
    table_array[750] = strings_array[42];
    table_array[751] = strings_array[474];
    table_array[754] = strings_array[709];
    table_array[755] = strings_array[323];
    table_array[756] = strings_array[288];
    table_array[757] = strings_array[405];
    table_array[764] = strings_array[83];
    table_array[765] = strings_array[293];
    table_array[766] = strings_array[421];
    table_array[767] = strings_array[330];
    table_array[772] = strings_array[126];
    table_array[773] = strings_array[443];
    table_array[776] = strings_array[568];
    table_array[777] = strings_array[476];
    table_array[778] = strings_array[721];
    table_array[779] = strings_array[185];
    table_array[780] = strings_array[469];
    table_array[781] = strings_array[695];
    table_array[784] = strings_array[363];
    table_array[785] = strings_array[34];
    table_array[794] = strings_array[484];
    table_array[795] = strings_array[382];
    table_array[796] = strings_array[557];
    table_array[797] = strings_array[398];
    table_array[798] = strings_array[543];
    table_array[799] = strings_array[236];
    table_array[802] = strings_array[87];
    table_array[803] = strings_array[555];
    table_array[804] = strings_array[266];
    table_array[805] = strings_array[418];
    table_array[806] = strings_array[439];
    table_array[807] = strings_array[582];
    table_array[808] = strings_array[634];
    table_array[809] = strings_array[585];
    table_array[814] = strings_array[664];
    table_array[815] = strings_array[415];
    table_array[816] = strings_array[380];
    table_array[817] = strings_array[163];
    table_array[820] = strings_array[267];
    table_array[821] = strings_array[19];
    table_array[822] = strings_array[86];
    table_array[823] = strings_array[218];
    table_array[832] = strings_array[504];
    table_array[833] = strings_array[103];
    table_array[836] = strings_array[135];
    table_array[837] = strings_array[141];
    table_array[840] = strings_array[608];
    table_array[841] = strings_array[553];
    table_array[842] = strings_array[39];
    table_array[843] = strings_array[133];
    table_array[844] = strings_array[20];
    table_array[845] = strings_array[341];
    table_array[846] = strings_array[571];
    table_array[847] = strings_array[596];
    table_array[852] = strings_array[294];
    table_array[853] = strings_array[285];
    table_array[854] = strings_array[481];
    table_array[855] = strings_array[193];
    table_array[858] = strings_array[518];
    table_array[859] = strings_array[618];
    table_array[860] = strings_array[37];
    table_array[861] = strings_array[122];
    table_array[864] = strings_array[561];
    table_array[865] = strings_array[492];
    table_array[868] = strings_array[74];
    table_array[869] = strings_array[222];
    table_array[876] = strings_array[270];
    table_array[877] = strings_array[725];
    table_array[878] = strings_array[223];
    table_array[879] = strings_array[114];
    table_array[880] = strings_array[362];
    table_array[881] = strings_array[386];
    table_array[890] = strings_array[422];
    table_array[891] = strings_array[433];
    table_array[892] = strings_array[164];
    table_array[893] = strings_array[165];
    table_array[906] = strings_array[408];
    table_array[907] = strings_array[97];
    table_array[908] = strings_array[572];
    table_array[909] = strings_array[372];
    table_array[914] = strings_array[328];
    table_array[915] = strings_array[297];
    table_array[916] = strings_array[231];
    table_array[917] = strings_array[280];
    table_array[920] = strings_array[521];
    table_array[921] = strings_array[373];
    table_array[922] = strings_array[427];
    table_array[923] = strings_array[241];
    table_array[924] = strings_array[619];
    table_array[925] = strings_array[54];
    table_array[928] = strings_array[440];
    table_array[929] = strings_array[527];
    table_array[930] = strings_array[583];
    table_array[931] = strings_array[158];
    table_array[932] = strings_array[523];
    table_array[933] = strings_array[416];
    table_array[934] = strings_array[95];
    table_array[935] = strings_array[191];
    table_array[936] = strings_array[441];
    table_array[937] = strings_array[465];
    table_array[940] = strings_array[80];
    table_array[941] = strings_array[128];
    table_array[942] = strings_array[120];
    table_array[943] = strings_array[166];
    table_array[948] = strings_array[107];
    table_array[949] = strings_array[85];
    table_array[950] = strings_array[101];
    table_array[951] = strings_array[236];
    table_array[960] = strings_array[445];
    table_array[961] = strings_array[213];
    table_array[972] = strings_array[3];
    table_array[973] = strings_array[511];
    table_array[982] = strings_array[274];
    table_array[983] = strings_array[697];
    table_array[988] = strings_array[588];
    table_array[989] = strings_array[32];
    table_array[990] = strings_array[486];
    table_array[991] = strings_array[409];
    table_array[998] = strings_array[578];
    table_array[999] = strings_array[687];
    table_array[1002] = strings_array[400];
    table_array[1003] = strings_array[129];
    table_array[1006] = strings_array[214];
    table_array[1007] = strings_array[49];
    table_array[1010] = strings_array[675];
    table_array[1011] = strings_array[456];
    table_array[1014] = strings_array[94];
    table_array[1015] = strings_array[615];
    table_array[1016] = strings_array[544];
    table_array[1017] = strings_array[71];
    table_array[1018] = strings_array[286];
    table_array[1019] = strings_array[172];
    table_array[1020] = strings_array[501];
    table_array[1021] = strings_array[22];
    table_array[1024] = strings_array[645];
    table_array[1025] = strings_array[700];
    table_array[1026] = strings_array[607];
    table_array[1027] = strings_array[176];
    table_array[1028] = strings_array[259];
    table_array[1029] = strings_array[72];
    table_array[1038] = strings_array[681];
    table_array[1039] = strings_array[525];
    table_array[1042] = strings_array[519];
    table_array[1043] = strings_array[190];
    table_array[1052] = strings_array[93];
    table_array[1053] = strings_array[403];
    table_array[1056] = strings_array[691];
    table_array[1057] = strings_array[108];
    table_array[1058] = strings_array[246];
    table_array[1059] = strings_array[300];
    table_array[1060] = strings_array[722];
    table_array[1061] = strings_array[541];
    table_array[1062] = strings_array[496];
    table_array[1063] = strings_array[391];
    table_array[1064] = strings_array[365];
    table_array[1065] = strings_array[632];
    table_array[1068] = strings_array[614];
    table_array[1069] = strings_array[65];
    table_array[1070] = strings_array[253];
    table_array[1071] = strings_array[14];
    table_array[1072] = strings_array[689];
    table_array[1073] = strings_array[562];
    table_array[1082] = strings_array[435];
    table_array[1083] = strings_array[454];
    table_array[1086] = strings_array[498];
    table_array[1087] = strings_array[169];
    table_array[1088] = strings_array[576];
    table_array[1089] = strings_array[728];
    table_array[1090] = strings_array[623];
    table_array[1091] = strings_array[489];
    table_array[1092] = strings_array[413];
    {
      String[] strings = {strings_array[610], strings_array[17]};
      table_array[1093] = strings;
    }
    table_array[1100] = strings_array[414];
    table_array[1101] = strings_array[636];
    table_array[1104] = strings_array[98];
    table_array[1105] = strings_array[180];
    table_array[1106] = strings_array[51];
    table_array[1107] = strings_array[692];
    table_array[1108] = strings_array[272];
    table_array[1109] = strings_array[502];
    table_array[1116] = strings_array[383];
    table_array[1117] = strings_array[573];
    table_array[1120] = strings_array[419];
    table_array[1121] = strings_array[366];
    table_array[1122] = strings_array[5];
    table_array[1123] = strings_array[211];
    table_array[1124] = strings_array[473];
    table_array[1125] = strings_array[250];
    table_array[1132] = strings_array[119];
    table_array[1133] = strings_array[212];
    table_array[1136] = strings_array[131];
    table_array[1137] = strings_array[399];
    table_array[1138] = strings_array[536];
    table_array[1139] = strings_array[594];
    table_array[1140] = strings_array[149];
    table_array[1141] = strings_array[116];
    table_array[1142] = strings_array[262];
    table_array[1143] = strings_array[18];
    table_array[1150] = strings_array[638];
    table_array[1151] = strings_array[482];
    table_array[1152] = strings_array[595];
    table_array[1153] = strings_array[705];
    table_array[1164] = strings_array[68];
    table_array[1165] = strings_array[639];
    table_array[1166] = strings_array[683];
    table_array[1167] = strings_array[729];
    table_array[1168] = strings_array[75];
    table_array[1169] = strings_array[453];
    table_array[1170] = strings_array[155];
    table_array[1171] = strings_array[706];
    table_array[1172] = strings_array[367];
    table_array[1173] = strings_array[26];
    table_array[1176] = strings_array[224];
    table_array[1177] = strings_array[563];
    table_array[1178] = strings_array[186];
    table_array[1179] = strings_array[278];
    table_array[1180] = strings_array[84];
    table_array[1181] = strings_array[531];
    table_array[1182] = strings_array[593];
    table_array[1183] = strings_array[347];
    table_array[1186] = strings_array[626];
    table_array[1187] = strings_array[147];
    table_array[1188] = strings_array[326];
    {
      String[] strings = {strings_array[28], strings_array[538]};
      table_array[1189] = strings;
    }
    table_array[1192] = strings_array[237];
    table_array[1193] = strings_array[542];
    table_array[1196] = strings_array[350];
    table_array[1197] = strings_array[240];
    table_array[1198] = strings_array[189];
    table_array[1199] = strings_array[181];
    table_array[1200] = strings_array[686];
    table_array[1201] = strings_array[711];
    table_array[1204] = strings_array[271];
    table_array[1205] = strings_array[611];
    table_array[1208] = strings_array[487];
    table_array[1209] = strings_array[666];
    table_array[1210] = strings_array[601];
    table_array[1211] = strings_array[613];
    table_array[1212] = strings_array[533];
    table_array[1213] = strings_array[324];
    table_array[1214] = strings_array[230];
    table_array[1215] = strings_array[348];
    table_array[1216] = strings_array[296];
    table_array[1217] = strings_array[356];
    table_array[1218] = strings_array[640];
    table_array[1219] = strings_array[547];
    table_array[1222] = strings_array[254];
    table_array[1223] = strings_array[374];
    table_array[1226] = strings_array[290];
    table_array[1227] = strings_array[556];
    table_array[1228] = strings_array[532];
    table_array[1229] = strings_array[121];
    table_array[1238] = strings_array[40];
    table_array[1239] = strings_array[507];
    table_array[1240] = strings_array[338];
    table_array[1241] = strings_array[388];
    table_array[1244] = strings_array[6];
    table_array[1245] = strings_array[66];
    table_array[1246] = strings_array[505];
    {
      String[] strings = {strings_array[574], strings_array[110]};
      table_array[1247] = strings;
    }
    table_array[1250] = strings_array[314];
    table_array[1251] = strings_array[404];
    table_array[1256] = strings_array[642];
    table_array[1257] = strings_array[446];
    table_array[1262] = strings_array[509];
    table_array[1263] = strings_array[467];
    table_array[1286] = strings_array[629];
    table_array[1287] = strings_array[357];
    table_array[1290] = strings_array[673];
    table_array[1291] = strings_array[352];
    table_array[1296] = strings_array[346];
    table_array[1297] = strings_array[35];
    table_array[1300] = strings_array[287];
    table_array[1301] = strings_array[549];
    table_array[1302] = strings_array[162];
    table_array[1303] = strings_array[275];
    table_array[1310] = strings_array[684];
    table_array[1311] = strings_array[371];
    table_array[1312] = strings_array[359];
    table_array[1313] = strings_array[355];
    table_array[1314] = strings_array[225];
    table_array[1315] = strings_array[216];
    table_array[1318] = strings_array[140];
    table_array[1319] = strings_array[150];
    table_array[1326] = strings_array[182];
    table_array[1327] = strings_array[333];
    table_array[1328] = strings_array[188];
    table_array[1329] = strings_array[726];
    table_array[1330] = strings_array[387];
    table_array[1331] = strings_array[598];
    table_array[1332] = strings_array[177];
    table_array[1333] = strings_array[589];
    table_array[1342] = strings_array[1];
    table_array[1343] = strings_array[351];
    table_array[1344] = strings_array[204];
    table_array[1345] = strings_array[197];
    table_array[1350] = strings_array[442];
    table_array[1351] = strings_array[493];
    table_array[1352] = strings_array[550];
    table_array[1353] = strings_array[89];
    table_array[1354] = strings_array[520];
    table_array[1355] = strings_array[654];
    table_array[1356] = strings_array[569];
    table_array[1357] = strings_array[57];
    table_array[1362] = strings_array[118];
    table_array[1363] = strings_array[458];
    table_array[1364] = strings_array[292];
    table_array[1365] = strings_array[420];
    table = table_array;
  }  // end of init block

    public static final String[] get_msgid_plural_table() {
        return new String[]{strings[29], strings[461], strings[545], strings[658], strings[425], strings[242], strings[609],
                strings[255]};
    }

    public Object lookup(String key) {
        int hash_val = key.hashCode() & 0x7fffffff;
        // The table holds 689 key/value pairs, so the bucket index is doubled to land on a key
        // slot; its value sits at idx + 1.
        int idx = (hash_val % 689) << 1;
        Object found = table[idx];
        if (found == null) {
            return null;
        } else {
            if (!key.equals(found)) {
                // The probe step is between 1 and 687 pairs, never zero, and idx stays even, so
                // probing only visits key slots. An empty key slot ends the search as a miss.
                int incr = ((hash_val % 687) + 1) << 1;
                for (; ; ) {
                    idx += incr;
                    // Wrap around the 1378-entry array.
                    if (idx >= 1378)
                        idx -= 1378;
                    found = table[idx];
                    if (found == null) {
                        return null;
                    }
                    if (key.equals(found)) {
                        break;
                    }
                }
            }
            return table[idx + 1];
        }
    }

    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        Object v = lookup(key);
        // Plural entries are stored as String[]; a plain lookup returns the form at index 0.
        return (v instanceof String[]) ? ((String[]) v)[0] : v;
    }

    @Override
    public java.util.Enumeration getKeys() {
        return new java.util.Enumeration() {
            private int idx = 0;

            {
                ApplicationHandler[] handlers = Messages_zh_CN.getHandlers();
                while (idx < 1378) {
                    if (table[idx] != null)
                        break;
                    idx += 2;
                    if (handlers == null)
                        break;
                }
            }

            @Override
            public boolean hasMoreElements() {
                return idx < 1378;
            }

            @Override
            public Object nextElement() {
                // Skip empty pairs so hasMoreElements turns false once no key remains.
                Object key = table[idx];
                do {
                    idx += 2;
                    if (idx >= 1378)
                        break;
                    if (table[idx] != null)
                        break;
                } while (true);
                return key;
            }
        };
    }

    public static long pluralEval(long n) {
        // Plural form index: 0 for n of 0 or 1, 1 for n of 2 or more.
        return n > 1 ? 1 : 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x75;
        return chars;
    }

    private static String decryptString(int key, char[] chars) {
        int i = 0;
        char[] chars_local = chars;
        int key_local = key;
        int chars_len = chars_local.length;
        while (i < chars_len) {
            chars_local[i] ^= key_local ^ switch (i % 7) {
                case 0 -> 0x5a;
                case 1 -> 0x7d;
                case 2 -> 0x72;
                case 3 -> 0x3a;
                case 4 -> 0x8;
                case 5 -> 0x4b;
                default -> 0x75;
            };
            i++;
        }
        return new String(chars_local).intern();
    }
}
